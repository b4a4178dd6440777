// Stand-in for hotchemi.android.rate.AppRate (android-rate; the served versions lack
// setShowNeutralButton): asks for a store rating once the app has been installed for some days and
// launched some times. Both counts are kept in preferences; rating or declining ends the asking,
// "later" starts both counts again.
package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public final class AppRate {

    private static final String PREFERENCES = "app_rate";
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String SHOW_AGAIN = "show_again";

    private static final AppRate INSTANCE = new AppRate();

    private Context context;
    private int installDays = 10;
    private int launchTimes = 10;
    private boolean showNeutralButton = true;
    private OnClickButtonListener listener;

    private AppRate() {
    }

    public static AppRate with(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setShowNeutralButton(boolean showNeutralButton) {
        this.showNeutralButton = showNeutralButton;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    /** Counts one launch; the first one ever also sets the install date. */
    public void monitor() {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, preferences.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    /** Shows the rate dialog when both thresholds are met and it has not been answered for good. */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        SharedPreferences preferences = preferences(activity);
        long installedFor = System.currentTimeMillis()
                - preferences.getLong(INSTALL_DATE, System.currentTimeMillis());
        // Only the rated-or-declined flag and the two thresholds are checked here; android-rate
        // also waits out its remind interval after "Remind Me Later", and this stub has no such
        // interval.
        boolean meets = preferences.getBoolean(SHOW_AGAIN, true)
                && installedFor >= TimeUnit.DAYS.toMillis(appRate.installDays)
                && preferences.getInt(LAUNCH_TIMES, 0) >= appRate.launchTimes;
        if (meets) {
            appRate.showDialog(activity);
        }
        return meets;
    }

    private void showDialog(final Activity activity) {
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            SharedPreferences.Editor editor = preferences(activity).edit();
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Here "Remind Me Later" restarts the install date and the launch count, so both
                // thresholds must be met again; android-rate leaves both counts alone and instead
                // records a remind date.
                editor.putLong(INSTALL_DATE, System.currentTimeMillis()).putInt(LAUNCH_TIMES, 0);
            } else {
                editor.putBoolean(SHOW_AGAIN, false);
            }
            editor.apply();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openStore(activity);
            }
            if (listener != null) {
                listener.onClickButton(which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?"
                        + " Thanks for your support!")
                .setPositiveButton("Rate It Now", onClick)
                .setNegativeButton("No, Thanks", onClick);
        if (showNeutralButton) {
            builder.setNeutralButton("Remind Me Later", onClick);
        }
        builder.show();
    }

    private static void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

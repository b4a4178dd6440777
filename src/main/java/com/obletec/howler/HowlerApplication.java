/*
 * Application entry point that, at process start, sets up logging, analytics, crash reporting and
 * the Parse client. It builds the RoboGuice injector from a HowlerModule carrying a user agent
 * made from package and device details. It registers an ActivityCounter for activity lifecycle
 * callbacks and reacts to its count changes after an 800 ms delay on the main thread, deciding
 * only then whether the app went to the background or came to the foreground. Those transitions
 * stop or start HowlerService, are reported to the event tracker, and refresh the launcher badge
 * with the unread message count.
 */
package com.obletec.howler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.rating.impl.GooglePlayRatingProvider;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.obletec.howler.lib.MixpanelEventTracker;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.util.ActivityCounter;
import com.obletec.howler.util.AndroidLoggingHandler;
import com.parse.Parse;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.leolin.shortcutbadger.ShortcutBadger;

import roboguice.RoboGuice;

public class HowlerApplication extends Application implements ActivityCounter.ActivityCounterListener {

    /**
     * Delay in ms before acting on an activity-count change, so that a brief drop to zero between
     * activities is checked again before the service is stopped.
     */
    private static final int TOGGLE_SERVICE_DELAY = 800;
    public static final String FIRST_TIME_RUN_KEY = "first_time";
    public static final String OPEN_APP_TIMES = "open_app_times";
    private static final String TAG = "HowlerApplication";

    private Injector injector;
    private HowlerService service;
    private ActivityCounter activityCounter;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidLoggingHandler.reset(new AndroidLoggingHandler());

        Log.d("HowlerApplication", "production build");

        if (!"production".equalsIgnoreCase("production")) {
            Logger.getLogger("com.obletec.howler").setLevel(Level.FINEST);
            EventTracker.setInstance(new EventTracker.DummyEventTracker());
        } else {
            Logger.getLogger("com.obletec.howler").setLevel(Level.INFO);
            EventTracker.setInstance(new MixpanelEventTracker(this));
        }

        boolean isDevBuild = "dev".contentEquals("production");
        final Crashlytics crashlytics = new Crashlytics.Builder()
                .disabled(isDevBuild)
                .build();

        Fabric.with(this, crashlytics);

        if (!isDevBuild) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplicationContext());
        }

        String userAgent = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The result has the form Howler/<versionName> (Linux; Android <release>; Device
            // <device>; Language <language code>). If the package lookup fails, the empty string
            // is kept and still bound as the user agent.
            userAgent = String.format("Howler/%s (Linux; Android %s; Device %s; Language %s)",
                    packageInfo.versionName, android.os.Build.VERSION.RELEASE, android.os.Build.DEVICE,
                    Locale.getDefault().getLanguage());

        } catch (PackageManager.NameNotFoundException e) {
            com.apptentive.android.sdk.Log.e(TAG, e.getMessage());
        }

        HowlerModule howlerModule = new HowlerModule(userAgent);

        // The injector must exist before the service, event bus and activity counter below are
        // fetched from it.
        RoboGuice.overrideApplicationInjector(this, howlerModule);
        injector = RoboGuice.getInjector(this);

        service = injector.getInstance(HowlerService.class);
        injector.getInstance(EventBus.class).register(this);

        // Delayed callbacks from onActivityCountChanged are posted through this handler and run on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());

        activityCounter = injector.getInstance(ActivityCounter.class);
        activityCounter.setListener(this);

        // The listener is set before registration, so the very first lifecycle callback already
        // reaches this class.
        registerActivityLifecycleCallbacks(activityCounter);

        String server = HowlerService.getServerSetting();
        // An empty server setting keeps Parse's default server. Otherwise the setting is used as
        // the base URL with /1/ appended.
        if (server.isEmpty()) {
            Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));
        } else {
            Parse.initialize(new Parse.Configuration.Builder(this).applicationId(getString(R.string.parse_application_id))
                    .clientKey(getString(R.string.parse_client_key)).server(server + "/1/").build());
        }
        Apptentive.setRatingProvider(new GooglePlayRatingProvider());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    public Injector getInjector() {
        return injector;
    }

    @Override
    public void onActivityCountChanged(final int activityCount, final int oldActivityCount) {
        com.apptentive.android.sdk.Log.d(TAG, String.format("activityCount:%d oldActivityCount:%d getRunningActivityCount:%d",
                activityCount, oldActivityCount, activityCounter.getRunningActivityCount()));

        // Deferred by TOGGLE_SERVICE_DELAY. The counts captured now are checked against the
        // running count read when the callback fires.
        handler.postDelayed(() -> onActivityCountChangedDelayed(activityCount, oldActivityCount), TOGGLE_SERVICE_DELAY);
    }

    final void onActivityCountChangedDelayed(final int activityCount, final int oldActivityCount) {
        // Stops only if the count fell to zero and is still zero at the delayed check. Example:
        // moving from one activity to another gives 1→0 and then 0→1. If the running count is
        // already 1 when the first callback runs, the service is not stopped.
        if (activityCount == 0 && activityCounter.getRunningActivityCount() == 0) {
            onAppStop();
        } else if (oldActivityCount == 0 && activityCount > 0 && activityCounter.getRunningActivityCount() > 0) {
            onAppStart();
        }

        // The badge is refreshed on every count change, whether or not a start or stop happened.
        int unreadMessageCount = service.getMessageManager().getUnreadMessageCount();
        ShortcutBadger.with(getApplicationContext()).count(unreadMessageCount);
    }

    private void onAppStop() {
        service.getMe().markAllContactAsOld();

        service.stopService();
        EventTracker.getInstance().appResignActive();
        boolean isDevBuild = "dev".contentEquals("production");
        if (!isDevBuild) {
            AppEventsLogger.deactivateApp(getApplicationContext());
        }
    }

    private void onAppStart() {
        SharedPreferences sharedPreferences = getSharedPreferences("Howler", Context.MODE_PRIVATE);
        // The defaults cover the first launch: the flag is true and the count is 0. That first
        // start stores 1 and reports isFirstTimeRun as true. The flag is cleared only after the
        // event has been sent.
        boolean isFirstTimeRun = sharedPreferences.getBoolean(FIRST_TIME_RUN_KEY, true);
        int openAppTimes = sharedPreferences.getInt(OPEN_APP_TIMES, 0);
        sharedPreferences.edit().putInt(OPEN_APP_TIMES, ++openAppTimes).apply();

        EventTracker.getInstance().openApp(isFirstTimeRun);
        EventTracker.getInstance().appBecomeActive();

        if (isFirstTimeRun) {
            sharedPreferences.edit().putBoolean(FIRST_TIME_RUN_KEY, false).apply();
        }

        service.startService();
    }
}

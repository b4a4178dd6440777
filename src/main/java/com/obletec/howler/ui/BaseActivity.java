/*
 * Gives subclasses injected services and helpers for toasts, error dialogs and one reusable
 * progress dialog. The activity is registered on the event bus only between onResume and onPause,
 * so it handles a ForceUpdateEvent only while it is in the foreground. The update prompt is posted
 * to the main thread because the bus delivers each event on the thread that posted it.
 */
package com.obletec.howler.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.event.ForceUpdateEvent;
import com.obletec.howler.util.AppErrorMessageFactory;

import roboguice.activity.RoboActionBarActivity;

/**
 * The base activity provides dialog, toast functions. Other activity
 * could extend this activity to focus on its own business logic.
 */
public class BaseActivity extends RoboActionBarActivity {
    /**
     * Static and bound to the main looper, so every activity shares one handler that runs posted
     * work on the UI thread.
     */
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    @Inject
    DialogFactory dialogFactory;

    @Inject
    HowlerService howlerService;

    @Inject
    AppErrorMessageFactory appErrorMessageFactory;

    @Inject
    Session session;

    @Inject
    EventBus eventBus;

    private Dialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events are handled only while the activity is in
        // the foreground.
        eventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    protected HowlerService getHowlerService() {
        return howlerService;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    protected void showToast(String string) {
        Toast toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showErrorDialog(String message) {
        getDialogFactory()
                .createErrorDialog(
                        this, getString(R.string.error), message)
                .show();
    }

    public void showErrorToast(AppError appError) {
        showToast(appErrorMessageFactory.getLocalizedString(appError));
    }

    public void showProcessing(int messageResId) {
        showProcessing(messageResId, false);
    }

    public void showProcessing(int messageResId, boolean cancelable) {
        // The dialog is created once and then reused, so later calls keep the first message and
        // cancelable setting; a different messageResId has no effect after the first call.
        if (dialog == null) {
            dialog = getDialogFactory().createWaitingDialog(this,
                    getString(messageResId), cancelable);
        }

        dialog.show();
    }

    public void showProcessing(boolean cancelable) {
        showProcessing(R.string.processing, cancelable);
    }

    public void hideProcessingDialog() {
        // Does nothing if showProcessing was never called; the dialog is only dismissed and stays
        // in the field for reuse.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses any progress dialog before showing the error's user message.
     */
    public void handleProcessException(AppError appError) {
        hideProcessingDialog();
        showErrorDialog(appError.getLocalizedUserMessage());
    }

    public Handler getUIThreadHandler() {
        return uiThreadHandler;
    }

    @Subscribe
    public void onEvent(ForceUpdateEvent event) {
        // Guava EventBus calls subscribers on the posting thread, so the dialog is built on the
        // main thread through the shared handler.
        uiThreadHandler.post(() -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_force_update_title)
                    .setMessage(R.string.alert_force_update_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        final String appPackageName = getPackageName();
                        try {
                            // Opens this package's page in the store app; if no app handles the
                            // market scheme, the ActivityNotFoundException branch opens the
                            // store's web page instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        });
    }

    public Session getSession() {
        return session;
    }
}

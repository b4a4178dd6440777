/*
 * Builds the app's AlertDialog and ProgressDialog variants from a Context and returns them
 * unshown, so the caller must call show(), as BaseActivity does. Informational and error dialogs
 * share one OK listener that only dismisses. Edit, confirm and list dialogs take listeners from
 * the caller. The overloads differ in which button texts, icon and cancelable setting the caller
 * chooses.
 */
package com.obletec.howler.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.obletec.howler.R;

/**
 * Different style dialogs
 */
public class DialogFactory {

    /**
     * Shared by every OK button that only needs to close its dialog; it holds no per-dialog state,
     * so one static instance serves all of them.
     */
    private static final DialogInterface.OnClickListener mDefaultDismissClick = (dialog, which) -> dialog.dismiss();

    /**
     * A listener that does nothing, handed out by defaultClickListener to callers that must pass a
     * listener but need no action; the AlertDialog button still dismisses the dialog on click.
     */
    private static final DialogInterface.OnClickListener mDefaultClickListener = (dialog, which) -> {
    };

    /**
     * Indeterminate with an empty title, so only the spinner and the message show; cancelable
     * decides whether the back key closes it.
     */
    public ProgressDialog createWaitingDialog(Context context, String message,
                                              boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }

    /**
     * Uses the alert icon and a single OK button that dismisses; the caller supplies the title,
     * which BaseActivity takes from its error string.
     */
    public AlertDialog createErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        build.setTitle(title)
                .setPositiveButton(context.getString(R.string.ok), mDefaultDismissClick)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);
        // Create the AlertDialog
        return build.create();
    }

    /**
     * Same layout as the error dialog but with the info icon, for neutral notices.
     */
    public AlertDialog createMessageInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok), mDefaultDismissClick)
                .setMessage(message);

        return build.create();
    }

    /**
     * Like createMessageInfoDialog, but shows a view built by the caller instead of text.
     */
    public AlertDialog createInfoDialog(Context context, String title, View rootView) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setPositiveButton(context.getString(R.string.ok), mDefaultDismissClick)
                .setView(rootView);

        return build.create();
    }

    /**
     * The positive button defaults to the save text; the negative button always reads cancel.
     */
    public AlertDialog createEditableDialog(Context context, String title, View rootView,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener) {
        return createEditableDialog(context, title, rootView, R.string.save, positiveListener, negativeListener);
    }

    /**
     * positiveTextResource is a string resource id, not text; the dialog reads nothing from
     * rootView, so the positive listener must collect any edited values itself.
     */
    public AlertDialog createEditableDialog(Context context, String title, View rootView,
                                            int positiveTextResource,
                                            DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(R.drawable.app_icon)
                .setTitle(title)
                .setView(rootView)
                .setPositiveButton(positiveTextResource, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener);
        return build.create();
    }


    /**
     * Fixed yes and cancel buttons, with the builder's default cancelable behaviour.
     */
    public AlertDialog createConfirmDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener confirmListener,
                                           DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(R.drawable.app_icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, confirmListener)
                .setNegativeButton(R.string.cancel, cancelListener);

        return build.create();
    }

    /**
     * The caller picks both button texts and can make the dialog non-cancelable, so that it closes
     * only through a button.
     */
    public AlertDialog createConfirmDialog(Context context, String title, String message,
                                           int positiveTextResource, int negativeTextResource,
                                           boolean cancelable,
                                           DialogInterface.OnClickListener confirmListener,
                                           DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(R.drawable.app_icon)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTextResource, confirmListener)
                .setNegativeButton(negativeTextResource, cancelListener);

        return build.create();
    }


    /**
     * Adds a third, neutral button, each of the three buttons with its own text resource and
     * listener.
     */
    public AlertDialog createConfirmDialogWithNeutral(Context context, String title, String message,
                                                      int positiveTextResource,
                                                      int neutralTextResource,
                                                      int negativeTextResource,
                                                      DialogInterface.OnClickListener confirmListener,
                                                      DialogInterface.OnClickListener neutralListener,
                                                      DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setIcon(R.drawable.app_icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTextResource, confirmListener)
                .setNeutralButton(neutralTextResource, neutralListener)
                .setNegativeButton(negativeTextResource, cancelListener);

        return build.create();
    }

    /**
     * No buttons are added; tapping an item calls onSelectListener with the item's position as
     * which, and closes the dialog.
     */
    public AlertDialog createListDialog(Context context, String title, ListAdapter adapter, DialogInterface.OnClickListener onSelectListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(title)
                .setAdapter(adapter, onSelectListener);

        return build.create();
    }

    /**
     * Returns the shared listener that does nothing, the same instance on every call.
     */
    public DialogInterface.OnClickListener defaultClickListener() {
        return mDefaultClickListener;
    }
}

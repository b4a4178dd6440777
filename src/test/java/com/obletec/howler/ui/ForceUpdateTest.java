/*
 * Checks that a server demanding a newer app version makes the register screen show the update
 * dialog, and that its positive button opens the app's store page. The server is shared by the
 * class, and its minimum version is reset after each test.
 */
package com.obletec.howler.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.ui.register.RegisterActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import stub.server.HowlerServer;

/** A server that no longer serves this app version makes the open screen ask for an update. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * Static so the after-test reset can reach the server started once for the class.
     */
    private static HowlerServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestServer.start();
    }

    @After
    public void serveAllVersions() {
        // Clearing the minimum version keeps the refusal from affecting other tests that use this
        // server.
        server.setMinimumAppVersion(null);
    }

    @Test
    public void code41000ShowsTheUpdateDialogThatOpensTheStore() {
        // The intent the main screen starts is used to open the register screen the way the app
        // itself would.
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // The minimum version is raised only after the screen is up, so the refusal comes from the
        // phone submission.
        server.setMinimumAppVersion("2.0");

        ((EditText) activity.findViewById(R.id.register_phone_edit_text)).setText("0912345630");
        activity.findViewById(R.id.next_button).performClick();
        // The dialog appears after the server answers, so the test polls for it instead of
        // checking at once.
        TestServer.await(() -> update() != null);

        update().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the button's action start the store activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.obletec.howler"), store.getData());
    }

    /** The shown dialog titled as the update dialog, or null. */
    private static AlertDialog update() {
        // A dialog counts only while it is still showing and its title matches the update title
        // string, so other alerts and dismissed ones are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.getContext()
                    .getString(R.string.alert_force_update_title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}

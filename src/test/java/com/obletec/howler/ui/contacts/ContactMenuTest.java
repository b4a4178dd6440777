/*
 * Robolectric tests of ContactActivity's options menu and of the rate prompt it may show on
 * launch, for a newly signed-up Ann who is past the create-room lesson. Share must start a chooser
 * wrapping a plain-text send of the share message. Feedback, and declining to rate, both open a
 * "Message Center" dialog; sendFeedback writes in it and checks the logged message for Ann's phone
 * and user id. The rate prompt's counters are kept in the "app_rate" shared preferences, which the
 * test edits to set the launch count and install date.
 */
package com.obletec.howler.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.ui.OtherUsers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's menu (share, feedback) and the rate prompt it may show when it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactMenuTest {

    private HowlerService service;
    /**
     * Kept so the feedback log can be checked for this user's phone.
     */
    private String phone;

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Before
    public void signUp() {
        phone = OtherUsers.newPhone();
        service = TestServer.signUp(phone, "Ann");
        // Finishing the lesson keeps the home screen from opening other screens or dialogs by
        // itself.
        TestServer.finishCreateRoomLesson(service);
    }

    @Test
    public void shareOffersTheLinkAndFeedbackSendsWithPhoneAndUserId() {
        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();

        // Share must start a chooser with the share title, wrapping a plain-text send.
        shadowOf(home).clickMenuItem(R.id.action_share_obletec);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(home.getString(R.string.contact_activity_share_message_app_chooser_title),
                chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(home.getString(R.string.contact_activity_share_message_content),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The suggestion item opens the message center directly.
        shadowOf(home).clickMenuItem(R.id.action_suggestion);
        sendFeedback("Great app");
    }

    @Test
    public void ratePromptWaitsForDaysAndLaunchesAndADeclineOpensFeedback() {
        launch();
        // The first launch after sign-up shows no rate prompt.
        assertNull(rateDialog());
        android.content.SharedPreferences rate = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_rate", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        rate.edit().putInt("launch_times", 9).putLong("install_date", now - TimeUnit.DAYS.toMillis(2)).commit();
        launch();
        assertNull(rateDialog()); // 10 launches, but installed 2 days of the 3 needed

        // Four days since install is past the three needed, and the launch count is already
        // enough.
        rate.edit().putLong("install_date", now - TimeUnit.DAYS.toMillis(4)).commit();
        launch();
        AlertDialog dialog = rateDialog();
        // The neutral button is hidden, leaving only accept and decline.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // Declining opens the message center for feedback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sendFeedback("Not now");

        launch();
        // After a decline, the prompt is not shown on a later launch.
        assertNull(rateDialog());
    }

    private void launch() {
        // Forgets earlier dialogs, so rateDialog looks only at what this launch showed.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ContactActivity.class).setup();
    }

    private static AlertDialog rateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check tells the rate prompt apart from any other alert dialog.
        return dialog != null && "Rate this app".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    /** Writes in the feedback stand-in's message center; its messages are logged with the app's custom data. */
    private void sendFeedback(String text) {
        AlertDialog center = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message Center", String.valueOf(shadowOf(center).getTitle()));
        ((EditText) shadowOf(center).getView()).setText(text);
        center.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the first entry under the tag; each test sends feedback only once.
        String logged = ShadowLog.getLogsForTag("Apptentive").get(0).msg;
        assertTrue(logged, logged.contains("phone=" + phone) && logged.contains("userId=" + service.getMe().getUserId())
                && logged.endsWith(": " + text));
    }
}

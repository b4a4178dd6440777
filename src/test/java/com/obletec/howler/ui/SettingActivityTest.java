/*
 * Drives the settings screen, opened from the home screen's menu, against the test server. The
 * first test changes the fast-playback switch, the name and the avatar, then checks the server's
 * profile, the locally cached user, a reopened screen and the preferences file on disk. The second
 * stops the server before saving and checks that the failure message shows, that no progress
 * dialog is left showing and that the screen stays open. The server is restarted in a finally
 * block so later tests find it running.
 */
package com.obletec.howler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.ui.contacts.ContactActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings, opened from the home screen's menu by a signed-up user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Test
    public void nameAvatarAndFastPlaybackAreKept() throws Exception {
        // The phone is kept so the screen's display of it, with a leading plus, can be checked.
        String phone = OtherUsers.newPhone();
        HowlerService service = TestServer.signUp(phone, "Ann");
        TestServer.finishCreateRoomLesson(service);
        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();

        SettingActivity settings = openSettings(home);
        assertEquals("+" + phone, settings.phoneTextView.getText().toString());
        assertEquals("Ann", settings.nameEditText.getText().toString());
        assertEquals(View.GONE, settings.logoutButton.getVisibility());
        // Fast playback starts off, so one click turns it on.
        assertFalse(settings.playbackSwitch.isChecked());

        settings.playbackSwitch.performClick();
        // The surrounding spaces are there to check trimming: the server and the cache both end up
        // with "Annie".
        settings.nameEditText.setText("  Annie ");
        // The media store has to be set up before the avatar tap, since the chooser it opens scans
        // the camera file into the store.
        PickedAvatar.installMediaStore();
        settings.avatarImageView.performClick();
        PickedAvatar.deliver(settings);
        settings.doneButton.performClick();
        // Saving completes asynchronously, and the screen finishes only after it has saved, so the
        // test waits for that.
        TestServer.await(settings::isFinishing);

        // The profile is read back from the server with the session's own token, so this checks
        // what was really stored there.
        JSONObject profile = OtherUsers.call("GET", "/me", service.getSession().getAccessToken(), null)
                .getJSONObject("profile");
        assertEquals("Annie", profile.getString("name"));
        // The avatar URL must serve a non-empty file, showing the cropped picture was uploaded.
        assertTrue(read(profile.getString("avatar_url")).length() > 0);
        assertEquals("Annie", service.getMe().getMyUser().getName());
        assertEquals(profile.getString("avatar_url"), service.getMe().getMyUser().getAvatarURL());

        SettingActivity again = openSettings(home);
        // A fresh screen shows the switch still on and the new name.
        assertTrue(again.playbackSwitch.isChecked());
        assertEquals("Annie", again.nameEditText.getText().toString());
        // What a new start of the app reads: the preferences file on disk.
        File stored = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/HowlerSettings.xml");
        // The file is polled because it may be written after the screen has closed.
        TestServer.await(() -> text(stored).contains("<boolean name=\"pref_fast_playback\" value=\"true\" />"));
    }

    @Test
    public void aSaveThatFailsEndsTheWaitAndSaysSo() throws Exception {
        TestServer.finishCreateRoomLesson(TestServer.signUp(OtherUsers.newPhone(), "Ann"));
        SettingActivity settings = openSettings(Robolectric.buildActivity(ContactActivity.class).setup().get());
        settings.nameEditText.setText("Annie");
        // The message is read before the server stops so it can be compared with the alert's text.
        String failed = settings.getString(R.string.fail_to_update_me);
        // start() returns the running server, which is then stopped so the save fails.
        TestServer.start().stop();
        try {
            settings.doneButton.performClick();
            TestServer.await(() -> failed.equals(String.valueOf(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        } finally {
            // Restarting in finally brings the server back even if the wait above fails.
            TestServer.restart();
        }
        // Every progress dialog must be gone, so a failed save does not leave the wait on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // The screen stays open so the user can try again.
        assertFalse(settings.isFinishing());
    }

    private static SettingActivity openSettings(ContactActivity home) {
        // The menu tap starts settings for a result, and that intent is what builds the screen, as
        // the app would.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // ISO_8859_1 turns each byte into one character, so the length equals the number of
            // bytes downloaded.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static String text(File file) {
        try {
            // A missing file reads as empty, so the wait keeps polling instead of failing, and an
            // IOException is rethrown unchecked since the wait's lambda cannot throw a checked
            // one.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

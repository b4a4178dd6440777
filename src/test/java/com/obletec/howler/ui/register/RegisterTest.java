/*
 * Walks a new user through sign-up under Robolectric, against a test server started once for the
 * class. The launcher routes to the phone screen, where the country code and phone are sent. The
 * code the server issued is read back from the server and typed, and the profile screen then takes
 * a name and an avatar. The helpers launch, verify, type and onCodeStep chain so a test can start
 * from the launcher or build the profile screen directly. Native graphics mode lets real bitmaps
 * be encoded and decoded for the avatar tests.
 */
package com.obletec.howler.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obletec.howler.HowlerApplication;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.PickedAvatar;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.util.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import stub.server.HowlerServer;

/** Sign-up as a new user does it, from the launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {

    /**
     * Kept from startServer so verify can ask which code was texted to a given number.
     */
    private static HowlerServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = TestServer.start();
    }

    @Test
    public void countryAndPhoneThenTheTypedCodeOpenTheProfile() {
        RegisterActivity activity = launch();
        TextView country = (TextView) activity.findViewById(R.id.country_auto_complete_text_view);
        // A code written with a dash is no code: the unknown region, as for an unused one.
        type(activity, R.id.register_country_code_edit_text, "+1-868");
        // The country field follows the typed code as it changes, so it can be checked right after
        // typing.
        assertEquals(activity.getString(R.string.unknown_region), country.getText().toString());

        // verify expects the local number's leading 0 to be dropped: +81 with 09012345678 gives
        // 819012345678, the number the code screen shows and the server files the code under.
        Intent next = verify(activity, "+81", "09012345678", "819012345678");

        assertEquals("Japan", country.getText().toString());
        assertEquals(RegisterProfileActivity.class.getName(), next.getComponent().getClassName());
        // Once the code is accepted, the register screen finishes, so Back cannot return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyPhoneShowsToastAndWrongCodeShowsDialog() {
        RegisterActivity activity = launch();
        activity.findViewById(R.id.next_button).performClick();
        // With the phone field empty, Next stays on the first step and a toast is the only
        // feedback.
        assertEquals(activity.getString(R.string.phone_must), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.register_phone_edit_text, "0912345670");
        activity.findViewById(R.id.next_button).performClick();
        // No country code is typed here, so 886912345670 below is what the default country code
        // plus the phone with its 0 dropped must produce.
        TestServer.await(() -> onCodeStep(activity));
        String code = server.getSmsCode("886912345670");
        // Picks a code sure to differ from the real one: if the server issued 0000 it types 1111,
        // otherwise it types 0000.
        type(activity, R.id.register_code_edit_text, code.equals("0000") ? "1111" : "0000");

        String wrongCode = activity.getString(R.string.wrong_sms_code);
        TestServer.await(() -> wrongCode.equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A wrong code keeps the screen on the code step and does not finish it.
        assertTrue(onCodeStep(activity) && !activity.isFinishing());
    }

    @Test
    public void nameAndCroppedAvatarRegisterAndOpenContacts() throws IOException {
        // The intent verify returns carries the verified number into the profile screen.
        Intent profileIntent = verify(launch(), "+886", "0912345671", "886912345671");
        RegisterProfileActivity activity = Robolectric.buildActivity(RegisterProfileActivity.class, profileIntent).setup().get();

        // The gallery pick, then android-crop's result (request 6709), as the host delivers them.
        PickedAvatar.installMediaStore();
        activity.findViewById(R.id.profile_image_view).performClick();
        PickedAvatar.deliver(activity);
        // A delivered avatar hides the camera icon drawn over the empty picture.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_image_view).getVisibility());

        // The spaces around the name must be trimmed: the registered name checked below is Ann.
        type(activity, R.id.profile_name_edit_view, "  Ann ");
        activity.findViewById(R.id.done_button).performClick();

        HowlerService service = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector()
                .getInstance(HowlerService.class);
        // The next screen and the event connection both follow the sign-up request, so the wait
        // covers both before anything is read.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                && service.getEventReceiver().getState() == EventReceiver.State.CONNECTED);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_register", false));
        assertTrue(service.getAuthenticator().isLoggedIn());
        ObletecUser me = service.getMe().getMyUser();
        assertEquals("Ann", me.getName());
        assertNotNull(me.getAvatarURL());
        // Closes the event connection this sign-up opened so it does not stay open after the test.
        service.getEventReceiver().close();
    }

    @Test
    public void aGalleryPickAfterACancelledCameraCropIsCroppedAndATurnedPhotoReadsUpright() throws IOException {
        RegisterProfileActivity activity = Robolectric.buildActivity(RegisterProfileActivity.class).setup().get();
        PickedAvatar.installMediaStore();
        View avatar = activity.findViewById(R.id.profile_image_view);
        avatar.performClick();
        // The click starts a chooser; its intent is kept so a result can be delivered against it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The camera's photo, taken with the phone turned; its crop is cancelled.
        Uri photo = Uri.fromFile(new File(PickedAvatar.MediaStoreProvider.scanned));
        try (OutputStream out = new FileOutputStream(photo.getPath())) {
            // A 64 by 32 JPEG is tagged with an EXIF rotation of 270 degrees; turned upright, it
            // should read 32 wide and 64 tall.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        // An OK result with no data is expected to send the scanned photo on to cropping, as the
        // next assertion checks.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(photo, crop.getData());
        // Even with the crop cancelled, the photo file has been rewritten upright: its width now
        // reads 32, the original height.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(32, FileUtils.getImage(photo.getPath()).getWidth()); // turned upright

        // A second pick, now from the gallery, must go through cropping again after the cancelled
        // one.
        avatar.performClick();
        PickedAvatar.deliver(activity); // checks that the picked picture is the one cropped
    }

    @Test
    public void emptyNameShowsToast() {
        RegisterProfileActivity activity = Robolectric.buildActivity(RegisterProfileActivity.class).setup().get();
        // Spaces alone count as an empty name.
        type(activity, R.id.profile_name_edit_view, "   ");
        activity.findViewById(R.id.done_button).performClick();
        assertEquals(activity.getString(R.string.name_must), ShadowToast.getTextOfLatestToast());
        // Nothing is started when the name check fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The launcher, then the screen it routes a new user to. */
    private static RegisterActivity launch() {
        // With nobody signed in, MainActivity is expected to start RegisterActivity, and the
        // intent it started is reused to build that screen.
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    /** Country code, phone, Next, then the code "texted" to the phone: returns the next screen's intent. */
    private static Intent verify(RegisterActivity activity, String countryCode, String phone, String digits) {
        type(activity, R.id.register_country_code_edit_text, countryCode);
        type(activity, R.id.register_phone_edit_text, phone);
        activity.findViewById(R.id.next_button).performClick();
        TestServer.await(() -> onCodeStep(activity));
        assertTrue(((TextView) activity.findViewById(R.id.register_verify_title_text_view)).getText()
                .toString().contains("+" + digits));

        type(activity, R.id.register_code_edit_text, server.getSmsCode(digits)); // four digits: no Next
        // The wait ends once the verified screen has started the next activity; peek leaves that
        // intent queued for the next line to take.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean onCodeStep(Activity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.register_view_flipper);
        // The flipper moves to the code step once the server has answered Next, so the id of the
        // child it shows tells which step is up.
        return flipper.getCurrentView().getId() == R.id.register_sms_verify;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

/*
 * Starts the app as the host would, through the manifest's application class and the launcher, and
 * checks where a fresh install and a stored access token land. On a fresh install the launcher
 * routes to sign-up, the database file exists and stickers are loaded; with a token in the
 * keychain it routes to contacts. launch() is shared: it follows MainActivity's first started
 * intent, builds that activity with it, and returns it after printing and rendering the screen.
 */
package com.obletec.howler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start as the host does it: the manifest's HowlerApplication, then the launcher. Also the
 * README's start command: it prints the activity reached with the texts on screen and saves a PNG
 * of that screen to the file named by -Dhowler.screen (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallCreatesTheDatabaseImportsStickersAndShowsSignUp() throws IOException {
        HowlerApplication application = (HowlerApplication) RuntimeEnvironment.getApplication();
        HowlerService service = application.getInjector().getInstance(HowlerService.class);

        Activity shown = launch();

        assertEquals(RegisterActivity.class, shown.getClass());
        // A positive length shows the database was written into the files directory, not only
        // named.
        assertTrue(new File(application.getFilesDir(), "howler.db").length() > 0);
        assertFalse(service.getStickerManager().getStickers().isEmpty());
    }

    @Test
    public void storedAccessTokenRoutesToContacts() {
        HowlerApplication application = (HowlerApplication) RuntimeEnvironment.getApplication();
        HowlerService service = application.getInjector().getInstance(HowlerService.class);
        // The token is synced into the keychain before the launcher is built, because the route is
        // picked during setup().
        service.getAuthenticator().getKeychain().put("access_token", "token");
        service.getAuthenticator().getKeychain().sync();

        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();

        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Starts the launcher, then the activity it routes to, and reports that screen. */
    static Activity launch() throws IOException {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Building the routed activity from the launcher's own intent hands it the same extras and
        // action.
        Activity shown = Robolectric.buildActivity(
                classOf(next), next).setup().get();
        View root = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Reached " + shown.getClass().getName() + texts);

        // EXACTLY specs force the decor view to 480 by 800 pixels whatever its content asks for;
        // layout then places it at 0,0 so draw fills the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and each run overwrites the
        // file.
        File png = new File(System.getProperty("howler.screen", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion rather than a checked exception the
            // signature cannot throw.
            throw new AssertionError(e);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint: an empty field reports its hint, and a hint is only printed
            // when the text is empty.
            if (text.length() > 0) texts.append("\n  text: ").append(text);
            else if (hint != null) texts.append("\n  hint: ").append(hint);
        }
        // Children are visited depth-first in index order, so the texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

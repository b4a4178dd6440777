package com.obletec.howler;

import static org.robolectric.Shadows.shadowOf;

import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Robolectric uses this in place of the manifest's HowlerApplication. It makes the host look like
 * a device without Google Play services, where binding the advertising-id service fails, and
 * clears the process-wide state that the host keeps from one test's application to the next:
 * Parse's, the badge library's badger (made for the first application it saw) and Picasso's
 * instance (whose threads the end of the test before stopped). When the test ends, the app's event
 * socket closes, so that no event reaches its screens while a later test runs.
 */
public class TestHowlerApplication extends HowlerApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
            Class<?> core = Class.forName("com.parse.ParseCorePlugins");
            Method coreReset = core.getDeclaredMethod("reset");
            coreReset.setAccessible(true);
            Method instance = core.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            coreReset.invoke(instance.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "mShortcutBadger", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        getInjector().getInstance(HowlerService.class).stopService();
        super.onTerminate();
    }
}

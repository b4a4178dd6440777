package com.obletec.howler;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

/**
 * Robolectric uses this in place of the manifest's HowlerApplication. It makes the host look like
 * a device without Google Play services, where binding the advertising-id service fails, and
 * clears Parse's process-wide state, which the host keeps from one test's application to the next.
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
        super.onCreate();
    }
}

package com.obletec.howler;

import static org.robolectric.Shadows.shadowOf;

import com.loopj.android.http.AsyncHttpClient;
import com.obletec.howler.service.audio.AudioPlayer;
import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Robolectric uses this in place of the manifest's HowlerApplication. It makes the host look like
 * a device without Google Play services, where binding the advertising-id service fails, and
 * clears the process-wide state that the host keeps from one test's application to the next:
 * Parse's and the badge library's badger (made for the first application it saw). When the test
 * ends, so does what the app still has running, so that none of its threads reaches a later test:
 * the event socket closes, the voice stops, the HTTP and Parse requests in flight are answered and
 * handled within this test, and Picasso's instance stops.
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
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        HowlerService service = getInjector().getInstance(HowlerService.class);
        service.stopService();
        getInjector().getInstance(AudioPlayer.class).stop();
        ThreadPoolExecutor http = (ThreadPoolExecutor) ((AsyncHttpClient) ReflectionHelpers.getField(
                service.getProvider().getHttpClient(), "client")).getThreadPool();
        ThreadPoolExecutor parse = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParseRequest"), "NETWORK_EXECUTOR");
        // Done once no request is running and the main thread has had nothing to do for 50 ms.
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            boolean idle = http.getActiveCount() == 0 && parse.getActiveCount() == 0
                    && shadowOf(getMainLooper()).isIdle();
            shadowOf(getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onTerminate();
    }
}

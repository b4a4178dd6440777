package com.obletec.howler.provider;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.inject.Injector;
import com.obletec.howler.HowlerModule;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Session;
import com.obletec.howler.service.audio.RemoteAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderTest {

    @Test
    public void injectedSessionAndPlayerAreTheServiceOwn() {
        Application app = RuntimeEnvironment.getApplication();
        RoboGuice.overrideApplicationInjector(app, new HowlerModule(""));
        Injector injector = RoboGuice.getInjector(app);
        HowlerService service = injector.getInstance(HowlerService.class);

        // Only the service's session is kept current when the token changes.
        assertSame(service.getSession(), injector.getInstance(Session.class));
        // The binding is unscoped, yet a second player would miss the downloads already started.
        assertSame(service.getRemoteAudioPlayer(), injector.getInstance(RemoteAudioPlayer.class));
    }
}

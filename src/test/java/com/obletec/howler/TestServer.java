package com.obletec.howler;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obletec.howler.ui.lesson.CreateRoomLesson;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stub.server.HowlerServer;

/**
 * The server stand-in for tests: started once, and named by the howler.server setting before the
 * application of the next test is built (call start() from @BeforeClass).
 */
public final class TestServer {

    private static HowlerServer server;

    private TestServer() {
    }

    public static HowlerServer start() throws IOException {
        if (server == null) {
            server = HowlerServer.start(0);
        }
        System.setProperty(HowlerService.SERVER_PROPERTY, server.getURL());
        return server;
    }

    /** Starts the stopped server again on its ports, with its state, for the tests that follow. */
    public static void restart() throws IOException {
        server = server.restart();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs up through the app's own Authenticator: phone, the code the server "texted", name.
     * Returns the app's service.
     */
    public static HowlerService signUp(String phone, String name) {
        HowlerService service = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector()
                .getInstance(HowlerService.class);
        AtomicReference<Object> result = new AtomicReference<>();
        service.getAuthenticator().registerPhone(phone, "en_TW", error -> result.set(error == null ? "" : error));
        await(() -> result.get() != null);
        assertNull(error(result));
        String code = server.getSmsCode(phone.replaceAll("\\D", ""));
        result.set(null);
        service.getAuthenticator().verifyPhone(code, error -> result.set(error == null ? "" : error));
        await(() -> result.get() != null);
        assertNull(error(result));
        result.set(null);
        service.getAuthenticator().registerUser(name, null, error -> result.set(error == null ? "" : error));
        await(() -> result.get() != null);
        assertNull(error(result));
        return service;
    }

    /**
     * Finishes the home screen's create-room lesson, as for a user past the tutorial: no lesson
     * opens screens of its own.
     */
    public static void finishCreateRoomLesson(HowlerService service) {
        new CreateRoomLesson(service.getMe().getSharedPreferences(), RuntimeEnvironment.getApplication(),
                service.getRoomManager()).finish();
    }

    /**
     * For a test on a plain Application (@Config(application = Application.class)): the service,
     * from an injector made of the app's own module.
     */
    public static HowlerService injectedService() {
        Application app = RuntimeEnvironment.getApplication();
        RoboGuice.overrideApplicationInjector(app, new HowlerModule(""));
        return RoboGuice.getInjector(app).getInstance(HowlerService.class);
    }

    private static Object error(AtomicReference<Object> result) {
        return "".equals(result.get()) ? null : result.get();
    }
}

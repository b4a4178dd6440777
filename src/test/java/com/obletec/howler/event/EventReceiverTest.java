package com.obletec.howler.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.obletec.howler.auth.Session;
import com.obletec.howler.lib.HandlerImpl;
import com.obletec.howler.lib.SharedPreferencesImpl;
import com.obletec.howler.service.WebSocketClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventReceiverTest {

    /**
     * A dropped socket is tried again after 1, 2, 4 ... 30 s; one the app closed is not, and a retry
     * that waited when the app closed it is dropped.
     */
    @Test
    public void aDroppedSocketIsRetriedWithGrowingDelaysUntilTheAppClosesIt() {
        ShadowChoreographer.setPaused(true); // no frame moves the clock: only the test does
        List<Long> connects = new ArrayList<>();
        WebSocketClient.WebSocketClientListener[] listener = {null};
        WebSocketClient socket = new WebSocketClient() {
            @Override
            public void setListener(WebSocketClientListener l) {
                listener[0] = l;
            }

            @Override
            public void connectWithURL(String url) {
                connects.add(SystemClock.uptimeMillis());
            }

            @Override
            public void send(String text) {
            }

            @Override
            public void close() {
            }
        };
        EventReceiver receiver = new EventReceiver("ws://example", new Session("token"), socket, null,
                new SharedPreferencesImpl(RuntimeEnvironment.getApplication()),
                new HandlerImpl(new android.os.Handler(Looper.getMainLooper())), l -> { }, null);

        receiver.open();
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            delays.add(retryDelay(listener[0], connects));
        }
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 16000L, 30000L, 30000L, 30000L), delays);

        // Opened, the delay starts over; closed by the app while a retry waits, it stays closed.
        listener[0].onOpen();
        assertEquals(1000L, retryDelay(listener[0], connects));
        listener[0].onClose(1006, "", true);
        receiver.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(10, connects.size());

        // Closed while a retry waits and opened again, a new drop waits its own full delay.
        receiver.open();
        listener[0].onOpen();
        listener[0].onClose(1006, "", true);
        receiver.close();
        receiver.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1000L, retryDelay(listener[0], connects));
    }

    /** The socket drops: the time until the receiver connects again. */
    private static long retryDelay(WebSocketClient.WebSocketClientListener listener, List<Long> connects) {
        long dropped = SystemClock.uptimeMillis();
        int before = connects.size();
        listener.onClose(1006, "", true);
        for (int i = 0; i < 100 && connects.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return connects.get(connects.size() - 1) - dropped;
    }
}

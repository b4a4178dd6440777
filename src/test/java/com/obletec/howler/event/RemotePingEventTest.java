/*
 * Runs RemotePingEvent twice with the same ping. The socket for the first run records what it is
 * sent; the one for the second run throws from send as if it were not connected. The test expects
 * exactly one pong and no exception out of execute().
 */
package com.obletec.howler.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obletec.howler.service.WebSocketClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemotePingEventTest {

    @Test
    public void pingIsAnsweredWithPongAndAFailedSendIsSwallowed() throws Exception {
        List<String> sent = new ArrayList<>();
        JSONObject ping = new JSONObject("{\"type\":\"ping\",\"created_time\":1000}");

        new RemotePingEvent(ping, new FakeSocket(sent, false)).execute();
        // If the exception from send escaped execute(), the test would fail here.
        new RemotePingEvent(ping, new FakeSocket(sent, true)).execute();

        // Only the first run adds text, because the closed socket throws before recording
        // anything.
        assertEquals(1, sent.size());
        assertEquals("pong", new JSONObject(sent.get(0)).getString("type"));
    }

    /**
     * send appends to the shared list unless closed is set, in which case it throws
     * IllegalStateException; the other methods do nothing.
     */
    private static class FakeSocket implements WebSocketClient {
        private final List<String> sent;
        private final boolean closed;

        FakeSocket(List<String> sent, boolean closed) {
            this.sent = sent;
            this.closed = closed;
        }

        @Override
        public void send(String text) {
            if (closed) {
                throw new IllegalStateException("not connected");
            }
            sent.add(text);
        }

        @Override
        public void setListener(WebSocketClientListener listener) {
        }

        @Override
        public void connectWithURL(String url) {
        }

        @Override
        public void close() {
        }
    }
}

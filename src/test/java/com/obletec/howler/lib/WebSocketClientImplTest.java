/*
 * Opens two connections in a row on one client and checks that the listener hears only from the
 * newest: one open for each connection, then a single close when the client is closed. No close or
 * error may come from the first connection being replaced.
 */
package com.obletec.howler.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSocketClientImplTest {

    /** A replaced connection's late close would make the receiver reconnect, and so on for ever. */
    @Test
    public void onlyTheNewestConnectionReportsToTheListener() throws Exception {
        // A freshly registered member's token lets the server accept the connection.
        String url = TestServer.start().getWebSocketURL() + "?access_token=" + Member.register("Bob").token
                + "&last_modified_time=0";
        // Listener callbacks arrive on the client's threads while the test reads the list, hence a
        // concurrent list.
        List<String> calls = new CopyOnWriteArrayList<>();
        WebSocketClientImpl client = new WebSocketClientImpl("Howler/test");
        client.setListener(new WebSocketClient.WebSocketClientListener() {
            @Override
            public void onOpen() {
                calls.add("open");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                calls.add("close");
            }

            @Override
            public void onError(WebSocketError error) {
                calls.add("error");
            }
        });

        client.connectWithURL(url);
        TestServer.await(() -> calls.contains("open"));
        // Connects again while the first connection is still open, so the client has to replace
        // it.
        client.connectWithURL(url);
        TestServer.await(() -> Collections.frequency(calls, "open") == 2);
        // Gives any late close or error from the replaced connection time to arrive before the
        // client is closed.
        Thread.sleep(300);
        client.close();
        TestServer.await(() -> calls.contains("close"));
        // Leaves time for any stray event after the close, so an extra one would show up in the
        // final list.
        Thread.sleep(300);

        assertEquals(List.of("open", "open", "close"), calls);
    }
}

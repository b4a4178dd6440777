/*
 * Checks that one setting, the system property named by HowlerService.SERVER_PROPERTY, steers the
 * service's HTTP event sync, its web socket and the access token both carry. A loopback HttpServer
 * records each request URI and answers an empty event list. A plain ServerSocket on the port one
 * above it stands in for the socket endpoint and reads only the handshake's request line. tearDown
 * clears the property and frees both ports after each run.
 */
package com.obletec.howler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSettingTest {
    private HttpServer http;
    private ServerSocket webSocketPort;

    @After
    public void tearDown() throws IOException {
        System.clearProperty(HowlerService.SERVER_PROPERTY);
        http.stop(0);
        webSocketPort.close();
    }

    @Test
    public void oneSettingPointsTheApiTheSocketAndTheTokenAtTheServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Ports are ephemeral, so the one above the HTTP port may already be taken; then the
        // server is dropped and the loop tries a fresh pair until both bind.
        while (webSocketPort == null) {
            http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            try {
                webSocketPort = new ServerSocket(http.getAddress().getPort() + 1, 1, loopback);
            } catch (IOException taken) {
                http.stop(0);
            }
        }
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = "{\"events\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.setProperty(HowlerService.SERVER_PROPERTY,
                "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort());

        HowlerService service = TestServer.injectedService();
        service.getProvider().getKeyChain().put("access_token", "c0ffee");
        service.updateSessionFromKeyChain();

        // The HTTP call: the answer is delivered on the main looper.
        AtomicReference<Exception> syncError = new AtomicReference<>(new Exception("no answer"));
        service.getEventReceiver().sync(error -> syncError.set(error));
        // syncError starts non-null, so the wait ends only once the callback reports; a null error
        // there means the sync succeeded.
        TestServer.await(() -> syncError.get() == null);
        assertNull(syncError.get());
        String request = requests.poll();
        assertTrue(request, request.startsWith("/v2.0/events?") && request.contains("access_token=c0ffee"));

        // The web socket, on the next port.
        service.startService();
        // accept() then throws after 10 s instead of hanging when no socket connects.
        webSocketPort.setSoTimeout(10000);
        try (Socket socket = webSocketPort.accept()) {
            String requestLine = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            // Only the first line is read, so the exact path, the order of the query parameters
            // and the HTTP version must all match.
            assertEquals("GET /ws/v2.0?access_token=c0ffee&last_modified_time=0 HTTP/1.1", requestLine);
        }
        service.stopService();
    }
}

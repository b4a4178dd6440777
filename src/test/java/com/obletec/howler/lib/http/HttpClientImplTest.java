/*
 * Runs HttpClientImpl against a JDK HttpServer on a free loopback port, whose paths reply with
 * fixed statuses and bodies and record each request's query string. The tests check how failures
 * become HttpException: the HTTP status and the server's "code" from a JSON body, and zero for
 * both when no response arrives. They also check that code 41000 posts a ForceUpdateEvent on the
 * EventBus, and that the access token is added only to requests for the configured host.
 */
package com.obletec.howler.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.obletec.howler.AppError;
import com.obletec.howler.AppErrorCode;
import com.obletec.howler.TestServer;
import com.obletec.howler.auth.Session;
import com.obletec.howler.event.ForceUpdateEvent;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientImplTest {
    private HttpServer server;
    private String host;
    /**
     * The server's handler threads add to this list while the test reads it, hence the
     * synchronised list.
     */
    private final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    private final List<ForceUpdateEvent> forceUpdates = new ArrayList<>();
    private HttpClientImpl client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Three cases: an error with a JSON body and code, a failure whose body is not JSON, and
        // an upgrade-required reply carrying the force-update code.
        respond("/v2.0/me", 401, "{\"code\":40100,\"message\":\"Token expired\"}");
        respond("/v2.0/events", 502, "Bad gateway");
        respond("/v2.0/messages", 426, "{\"code\":41000,\"message\":\"Please update\"}");
        server.start();
        // The same host string serves as the base URL and as the token domain, so the requests
        // here match that domain exactly.
        host = server.getAddress().getHostString();

        client = new HttpClientImpl("Howler/test");
        client.setBaseURL("http://" + host + ":" + server.getAddress().getPort() + "/v2.0");
        client.setDomainToAppendAccessTokenAutomatically(host);
        client.setSession(new Session("c0ffee"));
        EventBus eventBus = new EventBus();
        eventBus.register(this);
        client.setEventBus(eventBus);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Subscribe
    public void onEvent(ForceUpdateEvent event) {
        forceUpdates.add(event);
    }

    private void respond(String path, int status, String body) {
        server.createContext(path, exchange -> {
            // getQuery is null when a request has no query, which the last test relies on.
            queries.add(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Runs the main looper, where responses are delivered, until the request ends. */
    private HttpException await(AtomicReference<HttpException> error) {
        TestServer.await(() -> error.get() != null);
        return error.get();
    }

    private HttpClient.HttpResponseHandler into(AtomicReference<HttpException> error) {
        return (e, response) -> {
            // Every path here fails, so a response arriving together with an error would break the
            // test.
            assertNull(response);
            error.set(e);
        };
    }

    @Test
    public void errorResponsesCarryStatusServerCodeAndMessage() throws Exception {
        AtomicReference<HttpException> error = new AtomicReference<>();
        client.get("/me", null, into(error));
        HttpException unauthorized = await(error);
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals(40100, unauthorized.getErrorCode());
        // The token travels as an access_token query parameter on requests to the configured host.
        assertEquals("access_token=c0ffee", queries.get(0));
        // A wrapped error shows the server's message; a given user text wins over it.
        assertEquals("Token expired", new AppError(unauthorized).getLocalizedUserMessage());
        assertEquals("Could not update", new AppError("Update Me Fail", unauthorized, "Could not update")
                .getLocalizedUserMessage());

        error.set(null);
        client.get("/events", null, into(error));
        HttpException badGateway = await(error);
        assertEquals(502, badGateway.getStatusCode());
        // A body that is not JSON gives error code 0, and a plain 502 posts no force-update event.
        assertEquals(0, badGateway.getErrorCode());
        assertTrue(forceUpdates.isEmpty());

        error.set(null);
        client.post("/messages", null, new JSONObject().put("type", "text"), into(error));
        assertEquals(41000, await(error).getErrorCode());
        // Only the reply with code 41000 posts a ForceUpdateEvent, and it posts exactly one.
        assertEquals(1, forceUpdates.size());
    }

    @Test
    public void failuresOnTheDeviceHaveStatusZero() throws Exception {
        // Binding and closing a socket yields a loopback port that nothing listens on, so the
        // connection fails before any response.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        client.setBaseURL("http://" + host + ":" + closedPort + "/v2.0");
        AtomicReference<HttpException> error = new AtomicReference<>();
        client.get("/me", null, into(error));
        assertEquals(0, await(error).getStatusCode());
        assertEquals(0, error.get().getErrorCode());

        error.set(null);
        client.post("/messages", new JSONObject(),
                Collections.singletonMap("audio", new File("/no/such/1500000000123.mp4")), into(error), null);
        // Read without awaiting: an upload whose file is missing has already reported status 0 by
        // the time post returns.
        assertEquals(0, error.get().getStatusCode());

        // Errors found on the device keep their code through a wrapping AppError.
        assertEquals(AppErrorCode.PHONE_EXISTS,
                new AppError(new AppError(AppErrorCode.PHONE_EXISTS)).getErrorCode());
    }

    @Test
    public void aFileUploadWithoutABodyIsSent() throws Exception {
        AtomicReference<HttpException> error = new AtomicReference<>();
        // A put with no JSON body and only a file still reaches the server, shown by its 401.
        client.put("/me", null, null, File.createTempFile("avatar", ".jpg"), into(error));
        assertEquals(401, await(error).getStatusCode());
    }

    /** A download on another host keeps the token to itself, though its path names the domain. */
    @Test
    public void theTokenGoesOnlyToItsDomain() {
        // Picks the other loopback name, so the download reaches the same server under a host that
        // differs from the token domain.
        String other = host.equals("localhost") ? "127.0.0.1" : "localhost";
        AtomicBoolean done = new AtomicBoolean();
        // The path ends with the token domain's name, so matching on the URL text would wrongly
        // add the token.
        client.download("http://" + other + ":" + server.getAddress().getPort() + "/v2.0/events/" + host,
                null, new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.m4a").getPath())
                .addCompletionHandler(e -> done.set(true));
        TestServer.await(done::get);
        // Exactly one request arrived, and it carried no query string.
        assertEquals(Collections.singletonList(null), queries);
    }
}

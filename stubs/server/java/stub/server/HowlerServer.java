/*
 * Stand-in for the app maker's chat server (the REST API under /v2.0 and the event WebSocket under
 * /ws/v2.0), which cannot be had, and for the one call the app makes to Parse's backend (the
 * installation save, under /1/). It keeps all state in memory, answers only the calls the app
 * makes (worked out from the app's code), and cannot send SMS or push notifications: SMS texts
 * (verification codes, invitations) are written to its log (stdout) instead.
 *
 * Run:   java -cp <test classes>:<Java-WebSocket>:<org.json> stub.server.HowlerServer 8080 [8081]
 *        (HTTP on 127.0.0.1:8080, WebSocket on the second port, by default the first plus one)
 * Tests: HowlerServer server = HowlerServer.start(0);
 *        System.setProperty("howler.server", server.getURL()); ... server.stop();
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The transport: HTTP (JSON and multipart bodies, uploaded files under /files/) on one port and
 * the event WebSocket on another. The state and the endpoints are in {@link Api}.
 */
public final class HowlerServer {

    static final String HOST = "127.0.0.1";

    private final HttpServer http;
    private final Events events;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Api api;
    private final PrintStream log = System.out;

    private HowlerServer(int httpPort, int wsPort, Api state) throws IOException {
        events = new Events(wsPort); // binds only when started
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        api = state != null ? state : new Api(getURL(), log);
        http.createContext("/v2.0/", this::serveApi);
        http.createContext("/files/", this::serveFile);
        http.createContext("/1/classes/_Installation", this::saveInstallation);
        http.createContext("/", exchange -> send(exchange, 404, "application/json",
                Api.errorBody(404, 40400, "no such path")));
        http.setExecutor(executor);
    }

    /**
     * Starts HTTP on the port and the WebSocket on the next one, as the app's "howler.server"
     * setting expects. Port 0 picks a free pair.
     */
    public static HowlerServer start(int port) throws IOException {
        for (int attempt = 1; port == 0; attempt++) {
            int free;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                free = probe.getLocalPort();
            }
            try {
                return start(free, free + 1);
            } catch (IOException | IllegalArgumentException taken) { // port taken, or free + 1 > 65535
                if (attempt == 20) {
                    throw taken;
                }
            }
        }
        return start(port, port + 1);
    }

    public static HowlerServer start(int httpPort, int wsPort) throws IOException {
        return start(httpPort, wsPort, null);
    }

    /** After stop(): this server up again on its ports with the state it had, as a restarted one. */
    public HowlerServer restart() throws IOException {
        return start(getPort(), getWebSocketPort(), api);
    }

    private static HowlerServer start(int httpPort, int wsPort, Api state) throws IOException {
        HowlerServer server = new HowlerServer(httpPort, wsPort, state);
        server.http.start();
        server.events.start();
        try {
            server.events.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server.events.failure != null || server.events.getPort() == 0) {
            server.stop();
            throw new IOException("WebSocket port " + wsPort + " not bound", server.events.failure);
        }
        server.log.println("[howler-stub] API " + server.getApiURL() + "  WebSocket " + server.getWebSocketURL()
                + "  (app setting: -Dhowler.server=" + server.getURL() + ")");
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            events.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getWebSocketPort() {
        return events.getPort();
    }

    /** The value for the app's "howler.server" setting. */
    public String getURL() {
        return "http://" + HOST + ":" + getPort();
    }

    /** The value for HowlerService.setAPIURL (no trailing "/"). */
    public String getApiURL() {
        return getURL() + "/v2.0";
    }

    /** The value for HowlerService.setWebSocketURL (no "?"). */
    public String getWebSocketURL() {
        return "ws://" + HOST + ":" + getWebSocketPort() + "/ws/v2.0";
    }

    /** The code last "texted" to a phone (digits, as the app sends it), or null: the SMS inbox of tests. */
    public String getSmsCode(String phone) {
        return api.smsCode(phone);
    }

    /** App versions below this one (from the User-Agent "Howler/x.y") are told to update (code 41000). */
    public void setMinimumAppVersion(String version) {
        api.setMinimumAppVersion(version);
    }

    /** The Parse installations the app saved, oldest first, as it sent them. */
    public List<JSONObject> getParseInstallations() {
        return api.installations();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1);
        Thread.currentThread().join(); // serve until killed
    }

    // ---------------------------------------------------------------------------------------- HTTP

    private void serveApi(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Api.Request request = new Api.Request();
            request.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/v2.0/".length());
            request.path = path.isEmpty() ? new String[0] : path.split("/");
            request.query = query(exchange.getRequestURI().getRawQuery());
            request.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            readBody(exchange, request);
            out = api.handle(request).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Api.Failure f) {
            status = f.status;
            out = Api.errorBody(f.status, f.code, f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            out = Api.errorBody(400, 40000, "malformed request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(log);
            status = 500;
            out = Api.errorBody(500, 50000, "stand-in fault: " + e);
        }
        log.println("[howler-stub] " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath() + " -> " + status);
        send(exchange, status, "application/json", out);
    }

    /** Keeps the installation and answers as Parse's REST API answers a created object. */
    private void saveInstallation(HttpExchange exchange) throws IOException {
        int status = 201;
        byte[] out;
        try {
            JSONObject installation = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String id = api.saveInstallation(installation);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            out = new JSONObject().put("objectId", id).put("createdAt", iso.format(new Date()))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            out = "{\"code\":107,\"error\":\"invalid JSON\"}".getBytes(StandardCharsets.UTF_8);
        }
        log.println("[howler-stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        send(exchange, status, "application/json", out);
    }

    /** Files are served without a token; "x_m.jpg" (the small variant the app asks for) falls back to "x.jpg". */
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Api.Upload file = api.file(name);
        if (file == null) {
            file = api.file(name.replaceFirst("_m(\\.[A-Za-z0-9]+)$", "$1"));
        }
        if (file == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "application/json", Api.errorBody(404, 40400, "no such file"));
        } else {
            send(exchange, 200, file.contentType, file.data);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A JSON body, or a multipart body whose part "json" is the JSON and whose other parts are files. */
    private static void readBody(HttpExchange exchange, Api.Request request) throws IOException, JSONException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        request.body = new JSONObject();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            request.files = multipart(body, boundary(type));
            Api.Upload json = request.files.remove("json");
            if (json != null && json.data.length > 0) {
                request.body = new JSONObject(new String(json.data, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            request.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                return param.substring("boundary=".length()).replace("\"", "");
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    private static Map<String, Api.Upload> multipart(byte[] body, String boundary) {
        Map<String, Api.Upload> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new IllegalArgumentException("malformed multipart body");
            }
            Api.Upload part = new Api.Upload();
            part.contentType = "application/octet-stream";
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            int from = headersEnd + headerEnd.length;
            part.data = Arrays.copyOfRange(body, from, Math.max(from, next - 2)); // CRLF before the delimiter
            if (part.name != null) {
                parts.put(part.name, part);
            }
            at = next;
        }
        return parts;
    }

    private static String headerParam(String header, String key) {
        for (String param : header.split(";")) {
            param = param.trim();
            if (param.startsWith(key + "=")) {
                return param.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ----------------------------------------------------------------------------------- WebSocket

    /** Sockets authenticate with ?access_token=..&last_modified_time=..; frames from clients are ignored. */
    private final class Events extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Events(int port) {
            super(new InetSocketAddress(HOST, port));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        /** Sockets with a wrong path or token are closed at once (1.3.4 cannot refuse the upgrade itself). */
        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            try {
                if (!(q < 0 ? resource : resource.substring(0, q)).equals("/ws/v2.0")) {
                    throw new IllegalArgumentException("no such path");
                }
                api.connect(socket, query(q < 0 ? null : resource.substring(q + 1)));
            } catch (Exception e) {
                log.println("[howler-stub] WebSocket refused: " + e.getMessage());
                // Closed a little later: 1.3.4 trips over a close made while it still decodes the handshake.
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS, executor)
                        .execute(() -> socket.close(CloseFrame.POLICY_VALIDATION, e.getMessage()));
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            api.disconnect(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) {
                failure = e;
                started.countDown();
            } else {
                log.println("[howler-stub] WebSocket error: " + e);
            }
        }
    }
}

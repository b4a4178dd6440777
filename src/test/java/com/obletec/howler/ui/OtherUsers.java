package com.obletec.howler.ui;

import com.obletec.howler.TestServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The other people of a test: users of the stand-in that act over plain HTTP.
 */
public final class OtherUsers {

    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() / 1000 % 1000000);

    private OtherUsers() {
    }

    /** A Taiwanese number (country code, no "+") not used before in this run. */
    public static String newPhone() {
        return String.format("88697%07d", NEXT.incrementAndGet() % 10000000);
    }

    /** Signs a user up with the given phone (country code, no "+"): {id, access token}. */
    public static String[] register(String name, String phone) throws Exception {
        call("POST", "/phones", null, new JSONObject().put("phone", phone));
        String token = call("POST", "/verifications", null, new JSONObject().put("type", "phone")
                .put("phone", phone).put("code", TestServer.start().getSmsCode(phone))).getString("register_token");
        String access = call("POST", "/users", null, new JSONObject().put("register_token", token)
                .put("register_type", "phone").put("name", name)).getString("access_token");
        return new String[] {call("GET", "/me", access, null).getJSONObject("profile").getString("id"), access};
    }

    /** One API call as the user of the token (or none); a status of 300 or more fails. */
    public static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start().getApiURL() + path
                + (token == null ? "" : "?access_token=" + token)).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 300) throw new IOException(method + " " + path + " -> " + status + " " + text);
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }
    }
}

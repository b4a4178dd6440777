package com.obletec.howler.event;

import com.obletec.howler.TestServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.server.HowlerServer;

/** Another member of a chat, driven over plain HTTP against the stand-in. */
public final class Member {
    private static int phones;

    public final String id;
    public final String token;

    private Member(String id, String token) {
        this.id = id;
        this.token = token;
    }

    /** A fresh phone number in the form the app signs up with (the stand-in's state lives on). */
    public static String phone() {
        return String.format("8869%08d", (System.nanoTime() / 1000 + ++phones) % 100000000);
    }

    public static Member register(String name) throws Exception {
        return register(name, phone());
    }

    public static Member register(String name, String phone) throws Exception {
        HowlerServer server = TestServer.start();
        call("POST", "/phones", null, new JSONObject().put("phone", phone));
        String registerToken = call("POST", "/verifications", null, new JSONObject().put("type", "phone")
                .put("phone", phone).put("code", server.getSmsCode(phone))).getString("register_token");
        String token = call("POST", "/users", null, new JSONObject().put("register_token", registerToken)
                .put("register_type", "phone").put("name", name)).getString("access_token");
        return new Member(call("GET", "/me", token, null).getJSONObject("profile").getString("id"), token);
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, token, body);
    }

    /** Posts a text message as this member. */
    public JSONObject say(String roomId, String text) throws Exception {
        return call("POST", "/messages", new JSONObject().put("client_id", "c" + System.nanoTime())
                .put("type", "text").put("to", roomId).put("metadata", new JSONObject().put("text", text)));
    }

    /** Posts a voice message as this member, as the app does (multipart, part "json" and the file). */
    public JSONObject sayByVoice(String roomId, byte[] voice) throws Exception {
        String json = new JSONObject().put("client_id", "c" + System.nanoTime()).put("type", "audio")
                .put("to", roomId).put("metadata", new JSONObject().put("duration", 1500)).toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"1.mp4\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(voice);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start().getApiURL()
                + "/messages?access_token=" + token).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toByteArray());
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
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
            if (status >= 300) throw new AssertionError(method + " " + path + " -> " + status + " " + text);
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }
    }
}

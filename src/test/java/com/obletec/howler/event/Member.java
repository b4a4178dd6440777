package com.obletec.howler.event;

import com.obletec.howler.TestServer;
import com.obletec.howler.ui.OtherUsers;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another member of a chat, driven over plain HTTP against the stand-in. */
public final class Member {
    public final String id;
    public final String token;
    public final String phone;

    private Member(String id, String token, String phone) {
        this.id = id;
        this.token = token;
        this.phone = phone;
    }

    public static Member register(String name) throws Exception {
        return register(name, OtherUsers.newPhone());
    }

    public static Member register(String name, String phone) throws Exception {
        String[] user = OtherUsers.register(name, phone);
        return new Member(user[0], user[1], phone);
    }

    public JSONObject call(String method, String path, JSONObject body) throws Exception {
        return OtherUsers.call(method, path, token, body);
    }

    /** The id the stand-in gives the direct room of this member and the given user. */
    public String directRoomWith(String userId) {
        return id.compareTo(userId) < 0 ? id + userId : userId + id;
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
}

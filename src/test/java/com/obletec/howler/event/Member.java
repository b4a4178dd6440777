package com.obletec.howler.event;

import static org.junit.Assert.assertEquals;

import com.obletec.howler.TestServer;
import com.obletec.howler.ui.OtherUsers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Makes a group room of this member and the given users, unnamed when the name is null; its id. */
    public String createGroup(String name, String... memberIds) throws Exception {
        JSONObject room = new JSONObject().put("type", "group");
        if (name != null) {
            room.put("name", name);
        }
        return call("POST", "/rooms", room.put("members", new JSONArray(Arrays.asList(memberIds)))).getString("id");
    }

    /** The messages that reached this member, oldest first, as GET /events answers. */
    public List<JSONObject> arrived() throws Exception {
        JSONArray events = call("GET", "/events", null).getJSONArray("events");
        List<JSONObject> messages = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("type").equals("message_arrive")) {
                messages.add(events.getJSONObject(i).getJSONObject("message"));
            }
        }
        return messages;
    }

    /** Posts a voice message as this member. */
    public JSONObject sayByVoice(String roomId, byte[] voice) throws Exception {
        return sayWithFiles(roomId, "audio", new JSONObject().put("duration", 1500), voice, null);
    }

    /**
     * Posts a message with its files as this member, as the app does (multipart: part "json", the
     * audio, unless null, as 1.mp4, and the photo, unless null, as 1.jpg).
     */
    public JSONObject sayWithFiles(String roomId, String type, JSONObject metadata, byte[] audio, byte[] photo)
            throws Exception {
        String json = new JSONObject().put("client_id", "c" + System.nanoTime()).put("type", type).put("to", roomId)
                .put("metadata", metadata).toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, "json", "json", json.getBytes(StandardCharsets.UTF_8));
        if (audio != null) {
            part(body, "audio", "1.mp4", audio);
        }
        if (photo != null) {
            part(body, "photo", "1.jpg", photo);
        }
        body.write("--b--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start().getApiURL()
                + "/messages?access_token=" + token).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toByteArray());
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void part(ByteArrayOutputStream body, String name, String filename, byte[] data) throws Exception {
        body.write(("--b\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
                + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}

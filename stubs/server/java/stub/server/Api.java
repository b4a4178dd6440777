/*
 * Part of the stand-in for the app maker's chat server (see HowlerServer): its in-memory state,
 * the REST endpoints under /v2.0 and the per-user event log pushed over the WebSocket.
 */
package stub.server;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All methods run under this object's lock, so events reach each user's log and sockets in the
 * order of their (strictly increasing) times.
 */
final class Api {

    static final class Request {
        String method;
        String[] path;
        Map<String, String> query;
        String userAgent;
        JSONObject body;
        Map<String, Upload> files = new LinkedHashMap<>();
    }

    static final class Upload {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    /** An answer other than 2xx: the body is {"code": code, "message": ...}. */
    static final class Failure extends RuntimeException {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class User {
        final String id;
        final String phone;
        final String md5;
        String name;
        String avatarURL;
        boolean active;
        long joinTime;
        long lastVisit;
        final long createdTime;
        long modifiedTime;
        /** Contact user id -> my name for that contact (may be null). */
        final Map<String, String> contacts = new LinkedHashMap<>();
        /** Phones I uploaded or invited -> my name for them (may be null); tells me when they join. */
        final Map<String, String> knownPhones = new HashMap<>();

        User(String id, String phone, long now) {
            this.id = id;
            this.phone = phone;
            this.md5 = md5(phone);
            this.createdTime = now;
            this.modifiedTime = now;
        }
    }

    private static final class Room {
        final String id;
        final String type;
        String name;
        String avatarURL;
        long lastMessageTime;
        final long createdTime;
        long modifiedTime;
        /** User id -> "owner" | "member", in joining order. */
        final Map<String, String> members = new LinkedHashMap<>();

        Room(String id, String type, long now) {
            this.id = id;
            this.type = type;
            this.createdTime = now;
            this.modifiedTime = now;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern APP_VERSION = Pattern.compile("^Howler/([0-9][0-9.]*)");
    private static final Set<String> MESSAGE_TYPES = new HashSet<>(Arrays.asList("audio", "photo", "text", "sticker"));
    private static final String AUDIO_EXTENSIONS = "mp4|m4a|aac|3gp|amr";
    private static final String PHOTO_EXTENSIONS = "jpe?g|png|gif|webp";
    private static final Pattern STORED_EXTENSION =
            Pattern.compile("(\\.(" + PHOTO_EXTENSIONS + "|" + AUDIO_EXTENSIONS + "))$");

    private final String root;
    private final PrintStream log;
    private String minimumAppVersion;
    private long clock;

    private final Map<String, String> smsCodes = new HashMap<>();        // phone -> code
    private final Map<String, String> registerTokens = new HashMap<>();  // token -> phone
    private final Map<String, String> accessTokens = new HashMap<>();    // token -> user id
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, JSONObject> messages = new HashMap<>();   // sender id + " " + client_id -> message
    private final Map<String, Upload> files = new HashMap<>();          // stored name -> file
    private final Map<String, List<JSONObject>> eventLogs = new HashMap<>();
    private final Map<WebSocket, String> sockets = new LinkedHashMap<>(); // open socket -> user id
    private final List<JSONObject> installations = new ArrayList<>();   // Parse installations, as saved

    Api(String root, PrintStream log) {
        this.root = root;
        this.log = log;
    }

    synchronized String smsCode(String phone) {
        return smsCodes.get(digits(phone));
    }

    synchronized void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    synchronized Upload file(String name) {
        return files.get(name);
    }

    /** Keeps a Parse installation; the object id it gets. */
    synchronized String saveInstallation(JSONObject installation) {
        installations.add(installation);
        return "i" + installations.size();
    }

    synchronized List<JSONObject> installations() {
        return new ArrayList<>(installations);
    }

    static byte[] errorBody(int status, int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message == null ? "error " + status : message)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------ routing

    synchronized JSONObject handle(Request r) throws JSONException {
        checkAppVersion(r.userAgent);
        JSONObject body = r.body;
        if (is(r, "POST", "phones")) {
            return requestCode(body);
        } else if (is(r, "POST", "verifications")) {
            return verifyCode(body);
        } else if (is(r, "POST", "users")) {
            return register(body, r.files);
        }
        User me = authorized(r.query.get("access_token"));
        String[] p = r.path;
        if (is(r, "POST", "parse/installations/*")) {
            return new JSONObject(); // accepted; the stand-in sends no push notifications
        } else if (is(r, "GET", "me")) {
            return getMe(me);
        } else if (is(r, "PUT", "me")) {
            return updateMe(me, body, r.files);
        } else if (is(r, "POST", "me/contacts")) {
            return addContacts(me, body);
        } else if (is(r, "PUT", "me/contacts")) {
            return nameContacts(me, body);
        } else if (is(r, "GET", "users/*")) {
            return userJson(user(p[1]), me);
        } else if (is(r, "POST", "rooms")) {
            return createRoom(me, body);
        } else if (is(r, "GET", "rooms/*")) {
            return roomJson(room(p[1], me), me);
        } else if (is(r, "PUT", "rooms/*")) {
            return updateRoom(me, room(p[1], me), body, r.files);
        } else if (is(r, "POST", "rooms/*/members")) {
            return addMembers(me, room(p[1], me), body);
        } else if (is(r, "DELETE", "rooms/*/members/*")) {
            return removeMember(me, room(p[1], me), p[3]);
        } else if (is(r, "POST", "messages")) {
            return postMessage(me, body, r.files);
        } else if (is(r, "GET", "events")) {
            return new JSONObject().put("events", eventsAfter(me.id, number(r.query.get("last_modified_time"))));
        }
        throw new Failure(404, 40400, "no such endpoint: " + r.method + " /" + String.join("/", p));
    }

    private User authorized(String accessToken) {
        User user = users.get(accessTokens.get(accessToken));
        if (user == null) {
            throw new Failure(401, 40100, "missing or invalid access_token");
        }
        return user;
    }

    private static boolean is(Request r, String method, String pattern) {
        String[] want = pattern.split("/");
        if (!r.method.equals(method) || want.length != r.path.length) {
            return false;
        }
        for (int i = 0; i < want.length; i++) {
            if (r.path[i].isEmpty() || !want[i].equals("*") && !want[i].equals(r.path[i])) {
                return false;
            }
        }
        return true;
    }

    /** An app older than the minimum version gets 410 with code 41000, which makes it ask for an update. */
    private void checkAppVersion(String userAgent) {
        Matcher m = APP_VERSION.matcher(userAgent == null ? "" : userAgent);
        if (minimumAppVersion != null && m.find() && compareVersions(m.group(1), minimumAppVersion) < 0) {
            throw new Failure(410, 41000, "app version " + m.group(1) + " is no longer supported");
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------------------- registration

    private JSONObject requestCode(JSONObject body) {
        String phone = digits(str(body, "phone"));
        if (phone.isEmpty()) {
            throw new Failure(400, 40001, "phone is required");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        smsCodes.put(phone, code);
        log.println("[howler-stub] SMS to +" + phone + ": your Howler code is " + code);
        return new JSONObject();
    }

    private JSONObject verifyCode(JSONObject body) throws JSONException {
        String phone = digits(str(body, "phone"));
        String code = str(body, "code");
        if (!"phone".equals(str(body, "type"))) {
            throw new Failure(400, 40002, "type must be \"phone\"");
        } else if (code == null || !code.equals(smsCodes.get(phone))) {
            throw new Failure(400, 40003, "wrong code");
        }
        smsCodes.remove(phone);
        String token = hex(16);
        registerTokens.put(token, phone);
        return new JSONObject().put("register_token", token);
    }

    /** A new phone, an invited placeholder (activated, same id) or a returning user (new token). */
    private JSONObject register(JSONObject body, Map<String, Upload> uploads) throws JSONException {
        String token = str(body, "register_token");
        String phone = token == null ? null : registerTokens.get(token);
        String name = str(body, "name");
        if (phone == null) {
            throw new Failure(400, 40004, "invalid or used register_token");
        } else if (!"phone".equals(str(body, "register_type"))) {
            throw new Failure(400, 40002, "register_type must be \"phone\"");
        } else if (body.has("phone") && !phone.equals(digits(str(body, "phone")))) {
            throw new Failure(400, 40005, "phone does not match the verified one");
        } else if (name == null || name.trim().isEmpty()) {
            throw new Failure(400, 40006, "name is required");
        }
        registerTokens.remove(token);
        long now = tick();
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = newUser(phone, now);
        }
        boolean joined = !user.active;
        user.name = name;
        if (!uploads.isEmpty()) {
            user.avatarURL = store(uploads.values().iterator().next(), ".jpg");
        }
        if (joined) {
            user.active = true;
            user.joinTime = now;
        }
        user.modifiedTime = now;
        String accessToken = hex(20);
        accessTokens.put(accessToken, user.id);
        log.println("[howler-stub] " + (joined ? "joined: " : "signed in again: ") + user.name + " " + user.id);

        Set<String> told = new HashSet<>();
        if (joined) {
            for (User other : users.values()) {
                if (other != user && other.knownPhones.containsKey(phone)) {
                    if (!other.contacts.containsKey(user.id)) {
                        other.contacts.put(user.id, other.knownPhones.get(phone));
                    }
                    push(other.id, contactsJson(other, Arrays.asList(user), event("contact_update", now)));
                    told.add(other.id);
                }
            }
        }
        announceUser(user, now, told);
        return new JSONObject().put("access_token", accessToken);
    }

    // ------------------------------------------------------------------------------ me, contacts

    private JSONObject getMe(User me) throws JSONException {
        JSONObject profile = userJson(me, me).put("join_time", me.joinTime);
        if (me.lastVisit > 0) {
            profile.put("last_visit", new JSONObject().put("time", me.lastVisit));
        }
        me.lastVisit = System.currentTimeMillis();
        JSONArray myRooms = new JSONArray();
        for (Room room : rooms.values()) {
            if (room.members.containsKey(me.id)) {
                myRooms.put(roomJson(room, me));
            }
        }
        return contactsJson(me, users(me.contacts.keySet()), new JSONObject())
                .put("profile", profile).put("rooms", myRooms);
    }

    private JSONObject updateMe(User me, JSONObject body, Map<String, Upload> uploads) throws JSONException {
        String name = str(body, "name");
        if (body.has("name") && (name == null || name.trim().isEmpty())) {
            throw new Failure(400, 40006, "name must not be empty");
        }
        if (name != null) {
            me.name = name;
        }
        if (!uploads.isEmpty()) {
            me.avatarURL = store(uploads.values().iterator().next(), ".jpg");
        }
        me.modifiedTime = tick();
        announceUser(me, me.modifiedTime, new HashSet<String>());
        return userJson(me, me);
    }

    /** By "user_ids", or by address-book "phones" (answers only the registered ones). */
    private JSONObject addContacts(User me, JSONObject body) throws JSONException {
        JSONArray ids = body.optJSONArray("user_ids");
        JSONArray phones = body.optJSONArray("phones");
        if (ids == null && phones == null) {
            throw new Failure(400, 40007, "user_ids or phones is required");
        }
        Set<User> added = new LinkedHashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            added.add(user(ids.getString(i)));
        }
        boolean invite = body.optBoolean("send_invitation", false);
        for (int i = 0; phones != null && i < phones.length(); i++) {
            String phone = digits(phones.getString(i));
            if (phone.isEmpty()) {
                continue;
            }
            if (!me.knownPhones.containsKey(phone)) {
                me.knownPhones.put(phone, null);
            }
            User user = usersByPhone.get(phone);
            if (user != null && user.active) {
                added.add(user);
            } else if (invite) {
                log.println("[howler-stub] SMS to +" + phone + ": " + me.name + " invites you to Howler");
            }
        }
        added.remove(me);
        for (User user : added) {
            if (!me.contacts.containsKey(user.id)) {
                me.contacts.put(user.id, me.knownPhones.get(user.phone));
            }
        }
        return contactsJson(me, added, new JSONObject());
    }

    private JSONObject nameContacts(User me, JSONObject body) throws JSONException {
        JSONArray contacts = body.optJSONArray("contacts");
        if (contacts == null) {
            throw new Failure(400, 40007, "contacts is required");
        }
        List<User> named = new ArrayList<>();
        for (int i = 0; i < contacts.length(); i++) {
            named.add(user(contacts.getJSONObject(i).getString("id")));
        }
        for (int i = 0; i < contacts.length(); i++) {
            if (named.get(i) != me) {
                me.contacts.put(named.get(i).id, str(contacts.getJSONObject(i), "contact_name"));
            }
        }
        named.remove(me);
        push(me.id, contactsJson(me, named, event("contact_update", tick())));
        return contactsJson(me, named, new JSONObject());
    }

    // ------------------------------------------------------------------------------------- rooms

    /** Direct rooms get the id the app computes from the two user ids; group rooms another form. */
    private JSONObject createRoom(User me, JSONObject body) throws JSONException {
        String type = body.has("type") ? str(body, "type") : "group";
        if (!"group".equals(type) && !"direct".equals(type)) {
            throw new Failure(400, 40008, "type must be \"group\" or \"direct\"");
        }
        Set<User> people = people(me, body);
        people.remove(me);
        Room room;
        long now = tick();
        if ("direct".equals(type)) {
            if (people.size() != 1) {
                throw new Failure(400, 40009, "a direct room needs exactly one other user");
            }
            User other = people.iterator().next();
            String id = me.id.compareToIgnoreCase(other.id) < 0 ? me.id + other.id : other.id + me.id;
            room = rooms.get(id);
            if (room != null) {
                return roomJson(room, me);
            }
            room = newRoom(id, "direct", me, people, now);
        } else {
            room = newRoom("g" + hex(12), "group", me, people, now);
            room.name = str(body, "name");
        }
        tellMembers(room, "room_create", now, me.id);
        return roomJson(room, me);
    }

    private JSONObject updateRoom(User me, Room room, JSONObject body, Map<String, Upload> uploads) throws JSONException {
        if (body.has("name")) {
            room.name = str(body, "name");
        }
        if (!uploads.isEmpty()) {
            room.avatarURL = store(uploads.values().iterator().next(), ".jpg");
        }
        room.modifiedTime = tick();
        tellMembers(room, "room_update", room.modifiedTime, me.id);
        return roomJson(room, me);
    }

    private JSONObject addMembers(User me, Room room, JSONObject body) throws JSONException {
        if (!"group".equals(room.type)) {
            throw new Failure(400, 40010, "members can be added to group rooms only");
        }
        List<User> added = new ArrayList<>();
        for (User user : people(me, body)) {
            if (!room.members.containsKey(user.id)) {
                added.add(user);
            }
        }
        if (added.isEmpty()) {
            return roomJson(room, me);
        }
        Set<String> skip = new HashSet<>();
        skip.add(me.id);
        long now = tick();
        for (User user : added) { // all of them first, so each is told of the complete room
            room.members.put(user.id, "member");
            skip.add(user.id);
        }
        room.modifiedTime = now;
        for (User user : added) {
            push(user.id, event("room_create", now).put("room", roomJson(room, user)));
        }
        tellMembers(room, "room_update", now, skip.toArray(new String[0]));
        return roomJson(room, me);
    }

    /** Leaving (the id is mine) or kicking; the removed user is told too, so its app drops the room. */
    private JSONObject removeMember(User me, Room room, String userId) throws JSONException {
        if (!"group".equals(room.type)) {
            throw new Failure(400, 40010, "members can be removed from group rooms only");
        } else if (room.members.remove(userId) == null) {
            throw new Failure(404, 40402, "no such member: " + userId);
        }
        room.modifiedTime = tick();
        tellMembers(room, "room_update", room.modifiedTime, me.id);
        if (!userId.equals(me.id)) {
            push(userId, event("room_update", room.modifiedTime).put("room", roomJson(room, users.get(userId))));
        }
        return roomJson(room, me);
    }

    /** A member's room; an unknown direct-room id of mine and a known user is created on the fly. */
    private Room room(String id, User me) {
        Room room = rooms.get(id);
        if (room == null && id.length() == 48) {
            String a = id.substring(0, 24);
            String b = id.substring(24);
            User other = users.get(a.equals(me.id) ? b : b.equals(me.id) ? a : null);
            if (other != null && other != me && a.compareToIgnoreCase(b) < 0) {
                room = newRoom(id, "direct", me, new HashSet<>(Arrays.asList(other)), tick());
            }
        }
        if (room == null) {
            throw new Failure(404, 40401, "no such room: " + id);
        } else if (!room.members.containsKey(me.id)) {
            throw new Failure(403, 40300, "not a member of room " + id);
        }
        return room;
    }

    private Room newRoom(String id, String type, User owner, Collection<User> others, long now) {
        Room room = new Room(id, type, now);
        room.members.put(owner.id, "owner");
        for (User user : others) {
            room.members.put(user.id, "member");
        }
        rooms.put(id, room);
        return room;
    }

    /** Users named by "members" (ids) and "phones" ({contact_name, phone}); unknown phones become invited placeholders. */
    private Set<User> people(User me, JSONObject body) throws JSONException {
        Set<User> people = new LinkedHashSet<>();
        JSONArray ids = body.optJSONArray("members");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            people.add(user(ids.getString(i)));
        }
        JSONArray phones = body.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject entry = phones.getJSONObject(i);
            String phone = digits(str(entry, "phone"));
            String name = str(entry, "contact_name");
            if (phone.isEmpty()) {
                throw new Failure(400, 40001, "phone is required");
            }
            User user = usersByPhone.get(phone);
            if (user == null) {
                user = newUser(phone, System.currentTimeMillis());
                user.name = name;
            }
            if (name != null || !me.knownPhones.containsKey(phone)) {
                me.knownPhones.put(phone, name);
            }
            if (!user.active) {
                log.println("[howler-stub] SMS to +" + phone + ": " + me.name + " invites you to Howler");
            }
            people.add(user);
        }
        return people;
    }

    // ---------------------------------------------------------------------------------- messages

    /** Idempotent on (sender, client_id); every member but the sender gets message_arrive. */
    private JSONObject postMessage(User me, JSONObject body, Map<String, Upload> uploads) throws JSONException {
        String clientId = str(body, "client_id");
        String type = str(body, "type");
        String to = str(body, "to");
        if (clientId == null || to == null || !MESSAGE_TYPES.contains(type)) {
            throw new Failure(400, 40011, "client_id, to and a type of " + MESSAGE_TYPES + " are required");
        }
        JSONObject message = messages.get(me.id + " " + clientId);
        if (message != null) {
            return message;
        }
        Room room = room(to, me);
        long now = tick();
        message = new JSONObject().put("id", hex(12)).put("client_id", clientId).put("type", type).put("to", room.id)
                .put("sender_id", me.id).put("created_time", now).put("modified_time", now)
                .put("metadata", body.opt("metadata"));
        for (Upload upload : uploads.values()) {
            String kind = kind(upload);
            String url = store(upload, kind.equals("audio") ? ".mp4" : kind.equals("photo") ? ".jpg" : ".bin");
            if (kind.equals("photo")) {
                message.put("photo_url", url).put("thumbnail_url", url);
            } else {
                message.put(kind + "_url", url);
            }
        }
        messages.put(me.id + " " + clientId, message);
        room.lastMessageTime = now;
        for (String member : room.members.keySet()) {
            if (!member.equals(me.id)) {
                push(member, event("message_arrive", now).put("message", message));
            }
        }
        return message;
    }

    /** "audio", "photo", or the part name for anything else; judged by file extension, then part name, then type. */
    private static String kind(Upload upload) {
        String hint = ((upload.filename == null ? "" : upload.filename) + " " + upload.name + " " + upload.contentType)
                .toLowerCase();
        if (hint.matches("(?s).*(\\.(" + AUDIO_EXTENSIONS + ") |audio|sound|voice).*")) {
            return "audio";
        } else if (hint.matches("(?s).*(\\.(" + PHOTO_EXTENSIONS + ") |photo|image|picture).*")) {
            return "photo";
        }
        return upload.name;
    }

    // ------------------------------------------------------------------------------------ events

    synchronized void connect(WebSocket socket, Map<String, String> query) throws JSONException {
        String userId = authorized(query.get("access_token")).id;
        long since = number(query.get("last_modified_time"));
        sockets.put(socket, userId);
        // Missed events first (strictly newer than the client's last one), then a ping carrying
        // the time of the last event the client then holds, so it does not move the client on.
        JSONArray frame = eventsAfter(userId, since);
        long last = frame.length() == 0 ? since : frame.getJSONObject(frame.length() - 1).getLong("created_time");
        socket.send(frame.put(event("ping", last)).toString());
    }

    synchronized void disconnect(WebSocket socket) {
        sockets.remove(socket);
    }

    private JSONArray eventsAfter(String userId, long since) {
        JSONArray events = new JSONArray();
        List<JSONObject> log = eventLogs.get(userId);
        for (int i = 0; log != null && i < log.size(); i++) {
            if (log.get(i).optLong("created_time") > since) {
                events.put(log.get(i));
            }
        }
        return events;
    }

    private void push(String userId, JSONObject event) {
        eventLogs.computeIfAbsent(userId, k -> new ArrayList<>()).add(event);
        for (Map.Entry<WebSocket, String> entry : sockets.entrySet()) {
            if (entry.getValue().equals(userId)) {
                try {
                    entry.getKey().send(new JSONArray().put(event).toString());
                } catch (RuntimeException e) {
                    log.println("[howler-stub] event not pushed to a closing socket; it stays in the log");
                }
            }
        }
    }

    private void tellMembers(Room room, String type, long time, String... except) throws JSONException {
        List<String> skip = Arrays.asList(except);
        for (String member : room.members.keySet()) {
            if (!skip.contains(member)) {
                push(member, event(type, time).put("room", roomJson(room, users.get(member))));
            }
        }
    }

    /** user_update to everyone sharing a room with the user or holding the user as a contact. */
    private void announceUser(User user, long time, Set<String> except) throws JSONException {
        Set<String> related = new LinkedHashSet<>();
        for (Room room : rooms.values()) {
            if (room.members.containsKey(user.id)) {
                related.addAll(room.members.keySet());
            }
        }
        for (User other : users.values()) {
            if (other.contacts.containsKey(user.id)) {
                related.add(other.id);
            }
        }
        related.remove(user.id);
        related.removeAll(except);
        for (String id : related) {
            push(id, event("user_update", time).put("user", userJson(user, users.get(id))));
        }
    }

    private static JSONObject event(String type, long time) throws JSONException {
        return new JSONObject().put("type", type).put("created_time", time);
    }

    // -------------------------------------------------------------------------------------- JSON

    /** As the viewer sees the user: "contact_name" is the viewer's own name for them. */
    private JSONObject userJson(User user, User viewer) throws JSONException {
        JSONObject json = new JSONObject().put("id", user.id).put("phone", user.md5)
                .put("status", user.active ? "active" : "inactive").put("name", user.name)
                .put("avatar_url", user.avatarURL)
                .put("created_time", user.createdTime).put("modified_time", user.modifiedTime);
        if (viewer != null && viewer != user) {
            json.put("contact_name", viewer.contacts.containsKey(user.id)
                    ? viewer.contacts.get(user.id) : viewer.knownPhones.get(user.phone));
        }
        return json;
    }

    private JSONObject contactJson(User viewer, User contact) throws JSONException {
        return new JSONObject().put("id", contact.id).put("contact_name", viewer.contacts.get(contact.id));
    }

    /** Puts "contacts" and "users" (as the viewer sees them) into the object and answers it. */
    private JSONObject contactsJson(User viewer, Collection<User> contacts, JSONObject into) throws JSONException {
        JSONArray contactArray = new JSONArray();
        JSONArray userArray = new JSONArray();
        for (User contact : contacts) {
            contactArray.put(contactJson(viewer, contact));
            userArray.put(userJson(contact, viewer));
        }
        return into.put("contacts", contactArray).put("users", userArray);
    }

    private JSONObject roomJson(Room room, User viewer) throws JSONException {
        JSONArray members = new JSONArray();
        JSONArray memberUsers = new JSONArray();
        for (Map.Entry<String, String> member : room.members.entrySet()) {
            members.put(new JSONObject().put("id", member.getKey()).put("role", member.getValue()));
            memberUsers.put(userJson(users.get(member.getKey()), viewer));
        }
        return new JSONObject().put("id", room.id).put("type", room.type).put("name", room.name)
                .put("avatar_url", room.avatarURL).put("last_message_time", room.lastMessageTime)
                .put("created_time", room.createdTime).put("modified_time", room.modifiedTime)
                .put("members", members).put("users", memberUsers);
    }

    // ----------------------------------------------------------------------------------- helpers

    private User user(String id) {
        User user = users.get(id);
        if (user == null) {
            throw new Failure(404, 40403, "no such user: " + id);
        }
        return user;
    }

    private List<User> users(Collection<String> ids) {
        List<User> list = new ArrayList<>();
        for (String id : ids) {
            list.add(users.get(id));
        }
        return list;
    }

    private User newUser(String phone, long now) {
        String id;
        do {
            id = hex(12);
        } while (users.containsKey(id));
        User user = new User(id, phone, now);
        users.put(id, user);
        usersByPhone.put(phone, user);
        return user;
    }

    /** Keeps the upload and answers its absolute URL, always ending in an extension (the app inserts "_m" before it). */
    private String store(Upload upload, String defaultExtension) {
        String original = upload.filename == null ? "" : upload.filename.toLowerCase();
        Matcher m = STORED_EXTENSION.matcher(original);
        String extension = m.find() ? m.group(1) : defaultExtension;
        Upload file = new Upload();
        file.data = upload.data;
        file.contentType = extension.matches("\\.(" + AUDIO_EXTENSIONS + ")") ? "audio/mp4"
                : extension.matches("\\.jpe?g") ? "image/jpeg"
                : extension.equals(".bin") ? "application/octet-stream" : "image/" + extension.substring(1);
        String name = hex(12) + extension;
        files.put(name, file);
        return root + "/files/" + name;
    }

    /** Strictly increasing milliseconds: event times and the ids' order of creation. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static long number(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, 40012, "last_modified_time must be a number of milliseconds");
        }
    }

    private static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return toHex(random);
    }

    private static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

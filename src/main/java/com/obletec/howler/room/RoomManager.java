/*
 * Manages chat rooms that are kept in a local RoomDAO store and synced with an HTTP server. It
 * creates direct and group rooms, fetches and renames rooms, adds and removes members, and leaves
 * or deletes rooms. Server replies go through insertOrUpdateRoom, which stores the embedded users,
 * merges the JSON into the stored or new Room, saves it and recounts rooms for event tracking.
 * Each save through insertOrUpdate posts the update listeners' callbacks onto the main-thread
 * handler, and each removal posts delete callbacks the same way. The constructor takes only the
 * DAO, the handler and the message manager, so the setters must run before any method that uses
 * the HTTP client, the user managers, Me or the phone utilities.
 */
package com.obletec.howler.room;

import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.obletec.howler.AppError;
import com.obletec.howler.AppErrorCode;
import com.obletec.howler.db.Sort;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.LocalUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.EncryptUtils;
import com.obletec.howler.util.Log;
import com.obletec.howler.util.PhoneNumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    public static final String MEMBERS = "members";
    public static final String PHONES = "phones";
    /**
     * Largest number of other members' names joined into a generated room name; any further
     * members show only as a "+N" suffix.
     */
    public static final int DISPLAY_NAME_USER_SIZE = 3;
    private final RoomDAO roomDAO;

    /**
     * Copy-on-write sets let listeners be added or removed while a notify loop runs, because the
     * loop iterates over a snapshot; adding the same listener twice keeps one entry.
     */
    private final Set<RoomUpdateListener> roomUpdateListeners = new CopyOnWriteArraySet<>();
    private final Set<RoomDeleteListener> roomDeleteListeners = new CopyOnWriteArraySet<>();
    private final Handler mainThreadHandler;
    /**
     * Setter-injected collaborators; they stay null until set, and calls that dereference them
     * before then throw NullPointerException.
     */
    private ObletecUserManager obletecUserManager;
    private LocalUserManager localUserManager;
    private Me me;
    private HttpClient httpClient;
    private PhoneNumberUtils phoneNumberUtils;
    private MessageManager messageManager;

    public RoomManager(RoomDAO roomDAO, Handler mainThreadHandler, MessageManager messageManager) {
        this.roomDAO = roomDAO;
        this.mainThreadHandler = mainThreadHandler;
        this.messageManager = messageManager;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setObletecUserManager(ObletecUserManager obletecUserManager) {
        this.obletecUserManager = obletecUserManager;
    }

    public void setLocalUserManager(LocalUserManager localUserManager) {
        this.localUserManager = localUserManager;
    }

    public void setPhoneNumberUtils(PhoneNumberUtils phoneNumberUtils) {
        this.phoneNumberUtils = phoneNumberUtils;
    }

    public void setMe(Me me) {
        this.me = me;
    }

    public void addRoomUpdateListener(RoomUpdateListener listener) {
        this.roomUpdateListeners.add(listener);
    }

    public void removeRoomUpdateListener(RoomUpdateListener listener) {
        this.roomUpdateListeners.remove(listener);
    }

    public void addRoomDeleteListener(RoomDeleteListener listener) {
        this.roomDeleteListeners.add(listener);
    }

    public void removeRoomDeleteListener(RoomDeleteListener listener) {
        this.roomDeleteListeners.remove(listener);
    }

    /**
     * One participant gives a direct room: a local phone-only contact goes through the phone
     * lookup, where the handler may be called later from the HTTP reply, while a known user's room
     * is built locally and the handler is called at once. Zero or several participants go to the
     * server as a group room.
     */
    public void createRoom(List<User> participations, String roomName, final CreateRoomHandler handler) {
        Preconditions.checkNotNull(participations);
        Preconditions.checkNotNull(handler);

        if (participations.size() == 1) {
            User user = participations.get(0);
            if (user.isLocal()) {
                createDirectRoomByPhone(user.getPhone(), user.getName(), handler);
            } else {
                Room room = createDirectRoomByUserId(user.getId());
                handler.onRoomCreate(null, room);
            }
            // Tracked right after the call, before any asynchronous reply and whatever its
            // outcome.
            EventTracker.getInstance().createDirectRoom(user.isLocal());
        } else {
            JSONObject params = createMemberIdPhoneJson(participations);
            // createRoom appends the current user id to params' members array, so the member count
            // read below includes the current user: two registered users plus one phone contact
            // are tracked as 3 members and 1 phone.
            createRoom(params, roomName, "group", handler);
            try {
                EventTracker.getInstance().createGroupRoom(
                        params.getJSONArray(MEMBERS).length(), params.getJSONArray(PHONES).length());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Local users become {contact_name, phone} objects under "phones", and all others add their id
     * under "members"; for example, Ann (id a1) plus local Bob 555 gives members ["a1"] and phones
     * [{"contact_name":"Bob","phone":"555"}].
     */
    private JSONObject createMemberIdPhoneJson(List<User> participations) {
        JSONArray memberIds = new JSONArray();
        JSONArray phones = new JSONArray();
        for (User user : participations) {
            if (user.isLocal()) {
                JSONObject json = createPhoneObject(user);
                phones.put(json);
            } else {
                memberIds.put(user.getId());
            }
        }
        return createMemberIdPhoneJson(memberIds, phones);
    }

    private JSONObject createPhoneObject(User user) {
        return createPhoneObject(user.getName(), user.getPhone());
    }

    /**
     * The checked JSONException is rethrown unchecked, so callers need not declare it.
     */
    private JSONObject createPhoneObject(String name, String phone) {
        try {
            JSONObject json = new JSONObject();
            json.put("contact_name", name);
            json.put("phone", phone);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject createMemberIdPhoneJson(JSONArray memberIds, JSONArray phones) {
        JSONObject params = new JSONObject();
        try {
            params.put(MEMBERS, memberIds);
            params.put(PHONES, phones);
            return params;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the stored direct room for this pair, or builds one locally with the current user as
     * OWNER and the other user as MEMBER, with no server call; saving it notifies update listeners
     * and recounts rooms.
     */
    public Room createDirectRoomByUserId(final String userId) {
        Preconditions.checkNotNull(userId);

        final String myUserId = me.getUserId();
        final String roomId = createDirectRoomId(myUserId, userId);
        Room room = roomDAO.getRoomById(roomId);
        if (null == room) {
            room = new Room();
            room.setId(roomId);
            List<RoomMember> members = new ArrayList<>();
            members.add(new RoomMember(myUserId, RoomMember.MemberRole.OWNER));
            members.add(new RoomMember(userId, RoomMember.MemberRole.MEMBER));

            room.setMembers(members);
            room.setType("direct");
            insertOrUpdate(room);
            trackRoomCount();
        }
        return room;
    }

    /**
     * Both ids are concatenated in case-insensitive order, so either side computes the same id:
     * ("bob", "Alice") compares greater than zero and gives "Alicebob". Ids that are equal
     * ignoring case give userId2 + userId1.
     */
    private String createDirectRoomId(String userId1, String userId2) {
        return userId1.compareToIgnoreCase(userId2) < 0 ? userId1 + userId2 : userId2 + userId1;
    }

    /**
     * A number that cannot be parsed reports PHONE_NUMBER_PARSE_FAILED. A registered owner of the
     * number, found by the MD5 of the formatted number, whose direct room is already stored gets
     * that room back. Every other case asks the server to create a direct room from the phone
     * entry.
     */
    public void createDirectRoomByPhone(String number, String name, final CreateRoomHandler handler) {
        Preconditions.checkNotNull(number);

        // Uses the part of the region after "_", for example "US" from "en_US"; a region without
        // "_" throws ArrayIndexOutOfBoundsException.
        final String countryCode = me.getRegion().split("_")[1];
        String formattedPhone = phoneNumberUtils.parse(number, countryCode);
        if (TextUtils.isEmpty(formattedPhone)) {
            handler.onRoomCreate(new AppError(AppErrorCode.PHONE_NUMBER_PARSE_FAILED), null);
            return;
        }
        final ObletecUser user = obletecUserManager.getUserByPhone(EncryptUtils.md5(formattedPhone));
        // A registered user with no stored room falls through to the server request, which is sent
        // with the phone entry rather than the user id.
        if (null != user) {
            final String userId = me.getUserId();
            final String roomId = createDirectRoomId(userId, user.getId());
            Room room = roomDAO.getRoomById(roomId);
            if (null != room) {
                handler.onRoomCreate(null, room);
                trackRoomCount();
                return;
            }
        }
        JSONArray phoneArray = new JSONArray();
        JSONObject json = createPhoneObject(name, formattedPhone);
        phoneArray.put(json);

        JSONArray memberIdArray = new JSONArray();
        JSONObject params = createMemberIdPhoneJson(memberIdArray, phoneArray);
        createRoom(params, null, "direct", handler);
    }

    /**
     * Mutates the caller's params by appending the current user id to "members". The handler then
     * gets either the HTTP error, the merged room, or the exception thrown while merging.
     */
    private void createRoom(JSONObject params, String roomName, String type, final CreateRoomHandler handler) {
        try {
            params.getJSONArray(MEMBERS).put(me.getUserId());
            params.put("name", roomName);
            params.put("type", type);

            httpClient.post("/rooms", null, params, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject json) {
                    if (null == error) {
                        try {
                            Room room = insertOrUpdateRoom(json);
                            handler.onRoomCreate(null, room);
                        } catch (Exception e) {
                            handler.onRoomCreate(e, null);
                        }
                    } else {
                        handler.onRoomCreate(error, null);
                    }
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Embedded users are stored as registered users, and their local contact entries are removed,
     * before the room is merged, so the member lookups below can find them. A stored room with the
     * same id is updated; otherwise a new Room is filled in. A missing "id" makes getString throw
     * JSONException.
     */
    public Room insertOrUpdateRoom(JSONObject jsonRoom) throws Exception {
        if (jsonRoom.has("users") && !jsonRoom.isNull("users")) {
            JSONArray users = jsonRoom.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                final JSONObject jsonUser = users.getJSONObject(i);
                obletecUserManager.insertOrUpdateUser(jsonUser);
                localUserManager.removeLocalUser(jsonUser);
            }
        }

        String roomId = jsonRoom.getString("id");
        Room room = roomDAO.getRoomById(roomId);
        if (room == null)
            room = new Room();
        room.update(jsonRoom);
        // Each member id is passed to getUser with true before the room is saved.
        for (RoomMember member : room.getMembers()) {
            obletecUserManager.getUser(member.getUserId(), true);
        }
        room.setModifiedTime(System.currentTimeMillis());
        insertOrUpdate(room);
        trackRoomCount();
        return room;
    }

    /**
     * Reads every room from the DAO on each call; types other than "direct" and "group" are
     * counted in neither total.
     */
    private void trackRoomCount() {
        int numberOfDirectRooms = 0;
        int numberOfGroupRooms = 0;
        final List<Room> rooms = getRooms();
        for (Room room : rooms) {
            if (room.getType().equals("direct")) {
                numberOfDirectRooms++;
            } else if (room.getType().equals("group")) {
                numberOfGroupRooms++;
            }
        }
        EventTracker.getInstance().trackNumberOfRooms(numberOfGroupRooms, numberOfDirectRooms);
    }

    public boolean hasGroupTypeRoom() {
        return roomDAO.hasGroupTypeRoom();
    }

    /**
     * Newest modified time first; this is why each save stamps the current time.
     */
    public List<Room> getRooms() {
        return roomDAO.getRooms(new Sort.SortPair("modified_time", Sort.Order.DESC));
    }

    /**
     * With autoCreate, an id-only placeholder is stored and returned at once, and the server fetch
     * fills it in later. The insert is awaited, so the placeholder comes back with its row id and a
     * later update writes that row. The DAO insert sends no notification. Listeners hear about the
     * room only when the server reply is merged.
     */
    public Room getRoom(String roomId, boolean autoCreate) {
        Room room = roomDAO.getRoomById(roomId);
        if (room == null && autoCreate) {
            room = new Room();
            room.setId(roomId);
            roomDAO.insertSync(room);
            // The fetch is asynchronous. On an HTTP error nothing happens and the placeholder
            // keeps only its id, while a merge failure is only logged.
            updateRoomFromServer(roomId);
        }
        return room;
    }

    private void updateRoomFromServer(String roomId) {
        httpClient.get("/rooms/" + roomId, null, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject json) {
                if (null == error) {
                    try {
                        insertOrUpdateRoom(json);
                    } catch (Exception e) {
                        ExceptionLogger.getInstance().log(e);
                        Log.severe(this, "insert or update room failed");
                    }
                }
            }
        });
    }

    /**
     * The handler is always called once. On a merge failure the error is the merge's exception and
     * the room is null. On success the room is re-read from the store after the merge.
     */
    public void updateRoom(final String roomId, String roomName, File file, final UpdateRoomHandler handler) {
        Preconditions.checkNotNull(roomId);
        Preconditions.checkNotNull(handler);
        Map<String, String> map = new HashMap<>(1);
        map.put("name", roomName);
        final JSONObject json = new JSONObject(map);
        httpClient.put(String.format("/rooms/%s", roomId), null,
                json, file, new HttpClient.HttpResponseHandler() {
                    @Override
                    public void onResponse(HttpException error, JSONObject json) {
                        Room room = null;
                        // Starts as the HTTP error, so a single handler call covers both the HTTP
                        // failure and the merge failure.
                        Exception failure = error;
                        if (null == error) {
                            try {
                                insertOrUpdateRoom(json);
                                room = roomDAO.getRoomById(roomId);
                            } catch (Exception e) {
                                failure = e;
                                ExceptionLogger.getInstance().log(e);
                                Log.severe(this, "insert or update room failed");
                            }
                        }
                        handler.onRoomUpdate(failure, room);
                    }
                });
    }

    /**
     * A non-empty room name is used as is. Otherwise the first entry for the current user is
     * dropped, and up to three other members' names are joined in member order, with "+N" for the
     * rest: members me, A, B, C, D give "A, B, C +1". The result is also stored on the room
     * through setDisplayName.
     */
    public String getDisplayName(Room room) {
        String roomName = room.getName();
        if (roomName == null || roomName.isEmpty()) {
            // Generate default room name
            List<RoomMember> members = new ArrayList<>(room.getMembers());
            ListIterator<RoomMember> iterator = members.listIterator();
            while (iterator.hasNext()) {
                RoomMember member = iterator.next();
                if (member.getUserId().contentEquals(me.getUserId())) {
                    iterator.remove();
                    break;
                }
            }

            List<String> nameList = new ArrayList<>(DISPLAY_NAME_USER_SIZE);
            // A member whose lookup throws is logged and left out of the names, but is still
            // counted in the "+N" suffix.
            for (int i = 0; i < Math.min(members.size(), DISPLAY_NAME_USER_SIZE); i++) {
                RoomMember member = members.get(i);
                try {
                    ObletecUser user = obletecUserManager.getUser(member.getUserId(), true);
                    nameList.add(user.getName());
                } catch (Exception e) {
                    ExceptionLogger.getInstance().log(e);
                    Log.severe(this, "Create user failed", e);
                }
            }
            roomName = Joiner.on(", ").join(nameList);
            int suffixSize = members.size() - DISPLAY_NAME_USER_SIZE;
            if (suffixSize > 0) {
                roomName += String.format(" +%d", suffixSize);
            }
        }

        room.setDisplayName(roomName);
        return roomName;
    }

    /**
     * The room's own URL comes first. A direct room without one falls back to the avatar of the
     * first member who is not the current user. A group room without one, or a failed user lookup,
     * returns null.
     */
    public String getRoomAvatarURL(Room room) {
        String avatarURL = room.getAvatarURL();
        if (null == avatarURL) {
            if ("direct".contentEquals(room.getType())) {
                List<RoomMember> members = new ArrayList<>(room.getMembers());
                ListIterator<RoomMember> iterator = members.listIterator();
                while (iterator.hasNext()) {
                    RoomMember member = iterator.next();
                    if (member.getUserId().contentEquals(me.getUserId())) {
                        iterator.remove();
                        break;
                    }
                }
                if (!members.isEmpty()) {
                    try {
                        ObletecUser user = obletecUserManager.getUser(members.get(0).getUserId(), true);
                        avatarURL = user.getAvatarURL();
                    } catch (Exception e) {
                        ExceptionLogger.getInstance().log(e);
                        Log.severe(this, "Create user failed", e);
                    }
                }
            }
        }
        return avatarURL;
    }

    public void update(Room room) {
        insertOrUpdate(room);
    }

    /**
     * Stamps the current time, which drives the order of getRooms, and then posts update callbacks
     * after the DAO write.
     */
    public void insertOrUpdate(Room room) {
        room.setModifiedTime(System.currentTimeMillis());
        roomDAO.insertOrUpdate(room);
        notifyRoomUpdate(room);
    }

    /**
     * Tracking uses the counts taken before the request, without the current user, unlike group
     * creation. The handler gets the HTTP error, the merged room, or the merge exception.
     */
    public void addRoomMembers(String roomId, List<User> members, final AddMembersHandler handler) {
        final JSONObject params = createMemberIdPhoneJson(members);
        try {
            EventTracker.getInstance().addNewMember(
                    params.getJSONArray(MEMBERS).length(), params.getJSONArray(PHONES).length());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        httpClient.post("/rooms/" + roomId + "/members",
                null, params, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject json) {
                if (null != error) {
                    handler.onMemberAdded(error, null);
                } else {
                    try {
                        Room room = insertOrUpdateRoom(json);
                        handler.onMemberAdded(null, room);
                    } catch (Exception e) {
                        handler.onMemberAdded(e, null);
                    }
                }
            }
        });
    }

    /**
     * An unknown id is only logged and still reported to the handler as left, with its id. A
     * direct room is removed locally with no server call. A group room first deletes the current
     * user's membership on the server, and is removed locally only if that succeeds, so a failure
     * leaves the room stored.
     */
    public void leaveRoom(final String roomId, final LeaveRoomHandler handler) {
        final Room room = roomDAO.getRoomById(roomId);
        if (null == room) {
            Log.severe(this, "Try to leave a unknown room id " + roomId);
            handler.onRoomLeft(null, roomId);
        } else {
            EventTracker.getInstance().leaveRoom(room);
            if (room.getType().contentEquals("direct")) {
                roomDAO.remove(room);
                handler.onRoomLeft(null, roomId);
                trackRoomCount();
                // isMe is true because the current user left; deleteLocalRoom passes false.
                notifyRoomDelete(room, true);
            } else {
                httpClient.delete(getRemoveRoomMemberPath(roomId, me.getUserId()), null, new HttpClient.HttpResponseHandler() {
                    @Override
                    public void onResponse(HttpException error, JSONObject json) {
                        if (null != error) {
                            handler.onRoomLeft(error, null);
                        } else {
                            roomDAO.remove(room);
                            handler.onRoomLeft(null, roomId);
                            trackRoomCount();
                            notifyRoomDelete(room, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the room from the store only, with no server call; an unknown id is only logged.
     */
    public void deleteLocalRoom(String roomId) {
        final Room room = roomDAO.getRoomById(roomId);
        if (null == room) {
            Log.severe(this, "Try to leave a unknown room id " + roomId);
        } else {
            roomDAO.remove(room);
            notifyRoomDelete(room, false);
            trackRoomCount();
        }
    }

    /**
     * An unknown room calls the handler with a null error and a null room. Otherwise the server
     * reply is merged, so the stored room shows the member's removal.
     */
    public void kickMemberInRoom(String roomId, String memberId, final KickMemberHandler handler) {
        final Room room = roomDAO.getRoomById(roomId);
        if (null == room) {
            Log.severe(this, "Try to leave a unknown room id " + roomId);
            handler.onMemberKicked(null, room);
        } else {
            EventTracker.getInstance().kickMember();
            httpClient.delete(getRemoveRoomMemberPath(roomId, memberId), null, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject json) {
                    if (null != error) {
                        handler.onMemberKicked(error, null);
                    } else {
                        try {
                            Room updatedRoom = insertOrUpdateRoom(json);
                            handler.onMemberKicked(null, updatedRoom);
                        } catch (Exception e) {
                            handler.onMemberKicked(e, null);
                        }
                    }
                }
            });
        }
    }

    private String getRemoveRoomMemberPath(String roomId, String userId) {
        return "/rooms/" + roomId + "/members/" + userId;
    }

    /**
     * The delay of 0 runs each listener later on the main thread instead of inside the caller's
     * stack. The same Room object is passed, so changes made to it before the callback runs are
     * visible to the listener.
     */
    private void notifyRoomUpdate(final Room room) {
        for (final RoomUpdateListener listener : roomUpdateListeners) {
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onRoomUpdate(room);
                }
            }, 0);
        }
    }

    private void notifyRoomDelete(final Room room, final boolean isMe) {
        for (final RoomDeleteListener listener : roomDeleteListeners) {
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onRoomDelete(room, isMe);
                }
            }, 0);
        }
    }

    /**
     * Nothing is saved to the DAO here; the message manager marks the messages, and listeners are
     * only told to refresh the room.
     */
    public void markAllRead(Room room) {
        messageManager.markAllMessagesRead(room.getId());
        notifyRoomUpdate(room);
    }

    /**
     * The handler interfaces pass a null error with the result on success, and an error with a
     * null result on failure.
     */
    public interface CreateRoomHandler {
        void onRoomCreate(Exception error, Room room);
    }

    public interface UpdateRoomHandler {
        void onRoomUpdate(Exception error, Room room);
    }

    public interface RoomUpdateListener {
        void onRoomUpdate(Room room);
    }

    public interface RoomDeleteListener {
        void onRoomDelete(Room room, boolean isMe);
    }

    public interface KickMemberHandler {
        void onMemberKicked(Exception error, Room room);
    }

    public interface LeaveRoomHandler {
        void onRoomLeft(Exception error, String roomId);
    }

    public interface AddMembersHandler {
        void onMemberAdded(Exception error, Room room);
    }
}

/*
 * Analytics facade: each public method turns an app action into a named event, a profile update or
 * a counter increment, packs its details into a JSONObject and hands it to the abstract track,
 * increment and updateProfile hooks that a subclass implements. One tracker is shared through the
 * static instance, which setInstance stores and getInstance reads. appBecomeActive must run before
 * appResignActive so the session length is timed from the activation moment. registerComplete
 * zeroes the counters that appResignActive, startRecord, sendMessage and listen later raise.
 * DummyEventTracker gives every hook an empty body.
 */
package com.obletec.howler.service;

import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only the abstract hooks; the event names and property keys used by the public
 * methods are all built here.
 */
public abstract class EventTracker {
    /**
     * When passed to lessonStart, a lesson name becomes both an event suffix and a profile key set
     * to false, and lessonFinished sets that key to true; e.g. STICKER_LESSON yields the event
     * "start sticker lesson" and the profile entry {"sticker lesson": false}.
     */
    public static final String CREATE_ROOM_LESSON = "create room lesson";
    public static final String RAISE_GESTURE_LESSON = "raise gesture lesson";
    public static final String STICKER_LESSON = "sticker lesson";
    public static final String PHOTO_MESSAGE_ACTION_LESSON = "photo message action lesson";
    public static final String PHOTO_MESSAGE_ATTACH_AUDIO_LESSON = "photo message attach lesson";
    public static final String RECORD_ACTION_LESSON = "record action lesson";
    public static final String CLICK_MESSAGE_LESSON = "click message lesson";
    public static final String CONTACT_COMPOSE_LESSON = "contact compose lesson";
    public static final String CONTACT_WELCOME_LESSON = "contact welcome lesson";
    public static final String USER_INVITED_CLICK_ROOM_LESSON = "user invited and click room lesson";
    public static final String SELECT_LESSON = "select lesson";
    public static final String SELECT_FINISH_LESSON = "select finish lesson";
    /**
     * Private because only registerInputPhone sends this event.
     */
    private static final String REGISTER_INPUT_PHONE_EVENT = "register input phone";

    /**
     * Shared tracker; it stays null until setInstance is called, so getInstance returns null
     * before then.
     */
    private static EventTracker instance;
    /**
     * Start of the current active period in epoch milliseconds, written by appBecomeActive and
     * read by appResignActive; it begins at 0, so a resign with no prior activation measures from
     * the epoch.
     */
    private long appActiveSince = 0;

    /**
     * Replaces the shared tracker; passing a DummyEventTracker makes every event call record
     * nothing.
     */
    public static void setInstance(EventTracker instance) {
        EventTracker.instance = instance;
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public abstract void initPushHandling(String registrationId);
    public abstract void identify(String id);
    protected abstract void track(String event, JSONObject properties);
    /**
     * Overload for events with no details; it passes null, so implementations of the two-argument
     * track must accept a null properties object.
     */
    protected void track(String event) {
        track(event, null);
    }

    /**
     * Adds number to a numeric profile property; the public methods use it only for the four
     * counters that initProperties seeds.
     */
    protected abstract void increment(String property, double number);
    protected abstract void updateProfile(JSONObject properties);

    /**
     * If a put throws, track is never reached and only the error is logged; the same holds for
     * every method whose track call sits inside its try block.
     */
    public void openApp(boolean firstTime) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("first time", firstTime);
            track("open app", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void appBecomeActive() {
        appActiveSince = System.currentTimeMillis();
        track("app become active");
    }

    /**
     * Adds the milliseconds since appBecomeActive to "open app duration"; e.g. active at 1,000 and
     * resigning at 61,000 adds 60,000. appActiveSince is not reset here, so a second resign
     * without a new activation counts the same period again.
     */
    public void appResignActive() {
        increment("open app duration", System.currentTimeMillis() - appActiveSince);
        track("app resign active");
    }

    public void branchIdentify() {
        track("branch identify");
    }

    /**
     * The number goes out twice, as an event property together with the retry count and as a
     * profile property; if the profile put throws, the event has already been tracked.
     */
    public void registerInputPhone(String phoneNumber, int timesOfRetry) {
        JSONObject properties = new JSONObject();
        JSONObject profile = new JSONObject();
        try {
            properties.put("phone number", phoneNumber);
            properties.put("times of retry", timesOfRetry);
            track(REGISTER_INPUT_PHONE_EVENT, properties);
            profile.put("phone number", phoneNumber);
            updateProfile(profile);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void registerInputSms() {
        track("register input sms");
    }

    /**
     * Tracks the avatar flag, writes name, phone and a completion flag into the profile under the
     * "$name" and "$phone" keys, then calls initProperties to zero the usage counters; a
     * JSONException at any step skips every later step.
     */
    public void registerComplete(String username, String userPhoneNumber, boolean hasAvatar) {
        JSONObject properties = new JSONObject();
        JSONObject profile = new JSONObject();
        try {
            properties.put("has avatar", hasAvatar);
            track("register complete", properties);
            profile.put("$name", username);
            profile.put("$phone", userPhoneNumber);
            profile.put("register completed", true);
            updateProfile(profile);
            initProperties();
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Seeds the four keys that appResignActive, startRecord, sendMessage and listen later
     * increment, so each starts from zero once registration completes.
     */
    private void initProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("open app duration", 0);
            properties.put("start record", 0d);
            properties.put("send messages", 0d);
            properties.put("listen", 0d);
            updateProfile(properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void tryToShareObletecLink() {
        track("try to share obletec link");
    }

    public void tryToCreateRoom() {
        track("try to create room");
    }

    /**
     * Unlike the other methods, updateProfile sits outside the try, so it still runs after a
     * failed put, carrying whatever keys were added before the failure.
     */
    public void trackNumberOfRooms(int groupRoomCount, int directRoomCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("group room count", groupRoomCount);
            properties.put("direct room count", directRoomCount);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
        updateProfile(properties);
    }

    public void createGroupRoom(int memberCount, int localMemberCount) {
        createRoom("group", memberCount, localMemberCount);
    }

    /**
     * Maps where the single other member comes from onto the counts: a local contact gives
     * memberCount 0 and localMemberCount 1, anyone else gives 1 and 0.
     */
    public void createDirectRoom(boolean fromLocalContact) {
        if (fromLocalContact) {
            createRoom("direct", 0, 1);
        } else {
            createRoom("direct", 1, 0);
        }
    }

    /**
     * Shared by the group and direct variants, which pass "group" or "direct" as roomType; the
     * counts go out under "member count" and "local user count".
     */
    public void createRoom(String roomType, int memberCount, int localMemberCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("member count", memberCount);
            properties.put("local user count", localMemberCount);
            properties.put("type", roomType);
            track("create room", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Records only the room's type; room must be non-null because getType is called on it.
     */
    public void leaveRoom(Room room) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("room type", room.getType());
            track("leave room", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void kickMember() {
        track("kick member");
    }

    public void addNewMember(int memberCount, int localMemberCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("member count", memberCount);
            properties.put("local user count", localMemberCount);
            track("add new member", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Room properties are filled first with their own error handling, so a failure there still
     * lets the flag, the event and the "start record" increment through; those last two run only
     * if the flag put succeeds.
     */
    public void startRecord(Room room, boolean isRaiseToRecord) {
        JSONObject properties = new JSONObject();
        generateRoomProperties(properties, room);
        try {
            properties.put("raise to record", isRaiseToRecord);
            track("start record", properties);
            increment("start record", 1);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Adds the member list size and the room type; a failed put is logged, skips the later key and
     * does not stop the caller.
     */
    private void generateRoomProperties(JSONObject properties, Room room) {
        try {
            properties.put("members count", room.getMembers().size());
            properties.put("room type", room.getType());
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void cancelRecord() {
        track("cancel record");
    }

    public void selectPhoto() {
        track("select photo");
    }

    public void takePhoto() {
        track("take photo");
    }

    public void attachAudio() {
        track("attach audio");
    }

    /**
     * Both helpers catch their own JSONExceptions, so the event and the "send messages" increment
     * go out even when some properties are missing; message and room must be non-null.
     */
    public void sendMessage(Message message, Room room) {
        JSONObject properties = new JSONObject();
        generateMessageProperties(properties, message);
        generateRoomProperties(properties, room);
        track("send message", properties);
        increment("send messages", 1);
    }

    /**
     * Writes the common "type" key, then lets the message's visitor add keys for its concrete
     * kind: duration for audio, audio flag and duration for photo, sticker id for stickers and
     * text length for text. The visitor's null return is discarded; only its writes into
     * properties matter.
     */
    private void generateMessageProperties(final JSONObject properties, Message message) {
        try {
            properties.put("type", message.getType());
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }

        message.acceptVisitor(new MessageVisitor(){
            @Override
            public Object processAudioMessage(AudioMessage audioMessage) {
                try {
                    properties.put("duration ms", audioMessage.getDuration());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                };
                return null;
            }

            @Override
            public Object processPhotoMessage(PhotoMessage photoMessage) {
                try {
                    properties.put("has audio", photoMessage.hasAudio());
                    properties.put("duration ms", photoMessage.getDuration());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                };
                return null;
            }

            @Override
            public Object processStickerMessage(StickerMessage stickerMessage) {
                try {
                    properties.put("sticker_id", stickerMessage.getStickerId());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                };
                return null;
            }

            @Override
            public Object processTextMessage(TextMessage textMessage) {
                try {
                    // getText must be non-null here; length counts UTF-16 chars, e.g. "héllo"
                    // gives 5.
                    properties.put("text message length", textMessage.getText().length());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                }
                return null;
            }
        });
    }

    /**
     * Records the message type and three playback flags, then raises the "listen" counter by 1;
     * unlike sendMessage it adds no visitor-derived details.
     */
    public void listen(Message message, boolean isCoffeeMode, boolean isRaiseToListen, boolean isFastPlayback) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("message type", message.getType());
            properties.put("coffee mode", isCoffeeMode);
            properties.put("raise to listen", isRaiseToListen);
            properties.put("fast play", isFastPlayback);
            track("listen", properties);
            increment("listen", 1);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void useSFX(String sfxName){
        JSONObject properties = new JSONObject();
        try {
            properties.put("sfx name", sfxName);
            track("use sfx", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void viewPhoto(boolean hasAudio){
        JSONObject properties = new JSONObject();
        try {
            properties.put("has audio", hasAudio);
            track("view photo", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Reuses generateMessageProperties, so the event carries the same type-specific keys as
     * sendMessage but no room properties and no counter increment.
     */
    public void viewText(Message message){
        JSONObject properties = new JSONObject();
        generateMessageProperties(properties, message);
        track("view text", properties);
    }

    /**
     * The event is tracked before the profile object is built, so it is sent even if the put
     * fails; the profile then marks the lesson as started but not finished by setting its key to
     * false.
     */
    public void lessonStart(String lessonName) {
        String prefix = "start ";
        track(prefix + lessonName);
        JSONObject properties = new JSONObject();
        try {
            properties.put(lessonName, false);
            updateProfile(properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Uses one fixed event name and passes the lesson name as a property, unlike lessonStart,
     * which folds the name into the event name.
     */
    public void selectMemberLessonStart(String lessonName, int assignedMemberCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("lesson start", lessonName);
            properties.put("assign member count", assignedMemberCount);
            track("start select member lesson", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void finishSelectMemberLesson(String lessonName, int selectedMemberCount) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("finish lesson", lessonName);
            properties.put("select member count", selectedMemberCount);
            track("finish select member lesson", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void addNewContact() {
        track("add new contact");
    }

    public void selectSuggestedUser(String displayName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("display name", displayName);
            track("select suggested user", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * Profile-only update: no event is tracked, and both counts go out in one updateProfile call.
     */
    public void updateContactCount(int obletecContactCount, int localContactCount) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("obletec contacts", obletecContactCount);
            profile.put("local contacts", localContactCount);
            updateProfile(profile);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void openPhotoBrowser() {
        track("open photo browser");
    }

    public void closePhotoBrowser() {
        track("close photo browser");
    }

    /**
     * Counterpart of lessonStart: sets the same key to true in the profile and tracks no event;
     * e.g. lessonFinished(SELECT_LESSON) writes {"select lesson": true}.
     */
    public void lessonFinished(String lessonStage) {
        JSONObject profile = new JSONObject();
        try {
            profile.put(lessonStage, true);
            updateProfile(profile);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    /**
     * The phone number is sent only as an event property, not written into the profile.
     */
    public void invitationFromCallPush(String phone) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("phone", phone);
            track("Invitation from call push notification", properties);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void dismissCallPush() {
        track("Dismiss call push notification");
    }

    public void promptRate() {
        track("prompt rate");
    }

    public void userLikeApp() {
        track("user like app");
    }

    public void userHateApp() {
        track("user hate app");
    }

    /**
     * No-op tracker: the public methods still build their JSON objects and appBecomeActive still
     * updates appActiveSince, but the empty hooks record nothing.
     */
    public static class DummyEventTracker extends EventTracker {

        @Override
        public void initPushHandling(String registrationId) {

        }

        @Override
        public void identify(String id) {

        }

        @Override
        protected void track(String event, JSONObject properties) {

        }

        @Override
        protected void increment(String property, double number) {
        }

        @Override
        protected void updateProfile(JSONObject properties) {
        }
    }
}

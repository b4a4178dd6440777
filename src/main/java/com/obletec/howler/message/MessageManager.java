/*
 * Stores chat messages through MessageDAO and tells registered listeners about arrivals, updates
 * and finished sends. Incoming JSON goes through messageArrived, which builds a message, raises
 * the room's last message time and inserts or updates the stored row. Then, on mainHandler, it
 * caches any audio and notifies arrival listeners. Outgoing messages are built by the send
 * methods, stored by sendMessage and handed to TaskManager as a SendMessageTask. The result later
 * comes back through processMessageSentResponse or notifySentMessageError. setMe, setRoomManager
 * and setTaskManager must be called before receiving or sending, since those paths use the fields
 * directly.
 */
package com.obletec.howler.message;

import com.google.common.base.Preconditions;
import com.obletec.howler.AppError;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.task.SendMessageTask;
import com.obletec.howler.task.TaskManager;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    public interface MessageUpdateListener {
        public void onMessageUpdate(Message message);
    }

    public interface MessageReadEventListener {
        public void onMessageRead(Message message);
    }

    public interface MessageArriveEventListener {
        public void onMessageArrive(Message message);
    }

    public interface OnMessageSentHandler {
        public void onMessageSent(Message message);
    }

    /**
     * Copy-on-write sets let a listener add or remove itself while a notification loop is
     * iterating on the main handler. Adding the same listener twice keeps a single entry.
     */
    private final Set<MessageArriveEventListener> messageArriveEventListeners = new CopyOnWriteArraySet<MessageArriveEventListener>();
    private final Set<MessageReadEventListener> messageReadEventListeners = new CopyOnWriteArraySet<MessageReadEventListener>();
    private final Set<MessageUpdateListener> messageUpdateListeners = new CopyOnWriteArraySet<MessageUpdateListener>();
    private final Set<OnMessageSentHandler> onMessageSentHandlers = new CopyOnWriteArraySet<OnMessageSentHandler>();
    private final MessageDAO messageDAO;
    private final MessageFactory messageFactory;
    private final ObletecUserManager obletecUserManager;
    /**
     * Listener notifications in this class are posted here, so callbacks run on this handler's
     * thread rather than the caller's.
     */
    private Handler mainHandler;

    private final RemoteAudioPlayer remoteAudioPlayer;
    private final RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;

    private Me me;
    private RoomManager roomManager;
    private TaskManager taskManager;

    public MessageManager(MessageDAO messageDAO, MessageFactory messageFactory, ObletecUserManager obletecUserManager,
            Handler mainHandler, RemoteAudioPlayer remoteAudioPlayer,
            RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory) {
        this.messageDAO = messageDAO;
        this.messageFactory = messageFactory;
        this.obletecUserManager = obletecUserManager;
        this.mainHandler = mainHandler;
        this.remoteAudioPlayer = remoteAudioPlayer;
        this.remoteAudioPlayerItemFactory = remoteAudioPlayerItemFactory;
    }

    public void addOnMessageSentHandler(OnMessageSentHandler messageSentHandler) {
        this.onMessageSentHandlers.add(messageSentHandler);
    }

    public void removeOnMessageSentHandler(OnMessageSentHandler messageSentHandler) {
        this.onMessageSentHandlers.remove(messageSentHandler);
    }

    public void addMessageArriveEventListener(MessageArriveEventListener listener) {
        this.messageArriveEventListeners.add(listener);
    }

    public void removeMessageArriveEventListener(MessageArriveEventListener listener) {
        this.messageArriveEventListeners.remove(listener);
    }

    public void addMessageUpdateListener(MessageUpdateListener listener) {
        this.messageUpdateListeners.add(listener);
    }

    public void removeMessageUpdateListener(MessageUpdateListener listener) {
        this.messageUpdateListeners.remove(listener);
    }

    public void setMe(Me me) {
        this.me = me;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void setRoomManager(RoomManager roomManager) {
        this.roomManager = roomManager;
    }

    public MessageDAO getMessageDAO() {
        return messageDAO;
    }

    /**
     * Uses insertSync, so the row is written before this returns.
     */
    public void addMessage(Message message) {
        this.messageDAO.insertSync(message);
    }

    public List<Message> getUnreadMessages(String roomId) {
        return messageDAO.getUnreadMessagesInRoom(roomId);
    }

    public List<Message> getMessages(String roomId) {
        return messageDAO.getMessagesInRoom(roomId);
    }

    public List<Message> getMessages(String roomId, String userId, String excludeTo) {
        return messageDAO.getMessagesInRoomExcludeUser(roomId, userId, excludeTo);
    }

    public int getUnreadMessageCount(String roomId) {
        return this.messageDAO.getUnreadMessagesCount(roomId);
    }

    public int getUnreadMessageCount() {
        return this.messageDAO.getUnreadMessagesCount();
    }

    public Message getOldestUnreadMessageInRoom(String roomId, long afterTime) {
        return this.messageDAO.getOldestUnreadMessageInRoom(roomId, afterTime);
    }

    public Message getNextMessageInRoom(String roomId, long createdTime) {
        return this.messageDAO.getNextMessageInRoom(roomId, createdTime);
    }

    public Message getLastMessageInRoom(String roomId) {
        return messageDAO.getLastMessageInRoom(roomId);
    }

    /**
     * Only an unread message is written and announced, so repeated calls on a read message cause
     * no store write and no update event.
     */
    public void markMessageRead(Message message) {
        if (message.isRead() == false) {
            message.setRead(true);
            messageDAO.update(message);
            this.notifyMessageUpdate(message);
        }
    }

    /**
     * Changes rows in the store only; update listeners are not told, so Message objects they
     * already hold keep their old read flag.
     */
    public void markAllMessagesRead(String roomId) {
        messageDAO.markAllRead(roomId);
    }

    /**
     * Counts messages in the room sent by the current user, so setMe must have been called first.
     */
    public int getSentMessageCount(String roomId) {
        return messageDAO.getSentMessageCount(roomId, me.getUserId());
    }

    /**
     * A zero delay still queues the loop, so listeners run on the handler's thread after the
     * caller has returned.
     */
    private void notifyMessageUpdate(Message message) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (MessageUpdateListener listener : messageUpdateListeners) {
                    listener.onMessageUpdate(message);
                }
            }

        }, 0);
    }

    public void messageArrived(JSONObject jsonObject) {
        try {

            Message baseMessage = messageFactory.create(jsonObject);

            // Runs for every parsed message, including repeats of stored ones; this is harmless
            // because updateRoomLastMessageTime never moves the time backwards.
            updateRoomLastMessageTime(baseMessage.getTo(), baseMessage.getCreatedTime());

            // 判断是否是自己的消息
            boolean mine = baseMessage.isMyMessage(me);

            final Message messageFromDb;

            // Messages are matched by their server id, so a repeat arrival updates the existing
            // row from the JSON instead of adding a duplicate.
            Message existMessage = messageDAO.getMessage(baseMessage.getId());

            if (existMessage != null) {
                existMessage.update(jsonObject);
                // Own messages are stored as read and others as unread, so unread counts only
                // include messages from other users.
                existMessage.setRead(mine);
                messageDAO.update(existMessage);
                messageFromDb = existMessage;
            } else {
                messageFromDb = baseMessage;
                messageFromDb.setRead(mine);
                messageDAO.insert(messageFromDb);
            }

            // Re-reading the row gives listeners the stored state rather than the parsed object.
            // The sender user is then looked up by id and attached.
            Message refresh = messageDAO.getMessage(messageFromDb.getId());

            refresh.setSenderUser(obletecUserManager.getUserById(refresh.getSenderUserId()));

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An audio message has its remote item cached before arrival listeners run; a
                    // null item from the factory is skipped.
                    if (refresh.hasAudio()) {

                        RemoteAudioPlayerItem remoteAudioItem = remoteAudioPlayerItemFactory
                                .getRemoteItem(refresh);

                        if (remoteAudioItem != null) {
                            //加入本地缓存
                            remoteAudioPlayer.cache(remoteAudioItem);
                        }
                    }

                    for (MessageArriveEventListener listener : messageArriveEventListeners) {
                        listener.onMessageArrive(refresh);
                    }
                }
            });
        } catch (JSONException | InvalidMessageTypeException e) {
            // Malformed JSON or an unknown message type is logged and dropped, and no listener
            // hears about it.
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Error when received message arrive event", e);
        }
    }

    /**
     * Only moves the time forward: a room at 1000 that receives createdTime 900 keeps 1000. The
     * room is saved through roomManager on every call, changed or not, and returned for the
     * caller's use.
     */
    private Room updateRoomLastMessageTime(String to, long createdTime) {
        Room room = roomManager.getRoom(to, true);
        if (room.getLastMessageTime() < createdTime) {
            room.setLastMessageTime(createdTime);
        }
        roomManager.update(room);
        return room;
    }

    // ************************************************************************************************************
    // Send messages
    // ************************************************************************************************************
    public StickerMessage sendStickerMessage(Sticker sticker, Room to) throws AppError {
        // A sticker message carries only the sticker id and the target room id until sendMessage
        // fills in the shared fields.
        StickerMessage stickerMessage = new StickerMessage(sticker.getId());
        stickerMessage.setTo(to.getId());
        return (StickerMessage) sendMessage(stickerMessage);
    }

    public PhotoMessage sendPhotoMessage(String photoFile, String audioFile, long duration, Room to) throws AppError {

        // A null photo or room fails at once with NullPointerException, but audioFile is not
        // checked and goes to PhotoMessage as given.
        Preconditions.checkNotNull(photoFile);
        Preconditions.checkNotNull(to);

        Log.fine(this, "Send photo message with photo file : "
                + photoFile
                + " audio file : "
                + audioFile
                + " duration: "
                + duration
                + "ms to: "
                + to.getId());

        PhotoMessage photoMessage = new PhotoMessage(photoFile, audioFile, duration, to.getId());

        return (PhotoMessage) sendMessage(photoMessage);

    }

    public TextMessage sendTextMessage(String text, Room to) throws AppError {
        Preconditions.checkNotNull(text);
        Preconditions.checkNotNull(to);
        TextMessage textMessage = new TextMessage(text, to.getId());
        return (TextMessage) sendMessage(textMessage);
    }

    public AudioMessage sendAudioMessage(String file, long duration, Room to) throws AppError {
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(to);
        Log.fine(this, "Send audio message with file : " + file + " duration: " + duration + "ms to: "
                + to.getId());
        AudioMessage audioMessage = new AudioMessage(file, duration, to.getId());
        return (AudioMessage) sendMessage(audioMessage);
    }

    private Message sendMessage(Message message) throws AppError {

        // now is kept separate because the stored created time is pushed 30 days ahead, while the
        // room time below uses the real current time.
        long now = System.currentTimeMillis();

        // +30天
        long createdTime = now + 2592000000L;
        message.setCreatedTime(createdTime);

        message.setSenderUserId(me.getUserId());
        // The sender's own message counts as read, so it never adds to unread counts.
        message.setRead(true);
        message.setRequestId(UUID.randomUUID().toString());
        try {
            // Blocks until the insert finishes because the task needs the row's entity id. An
            // interruption or a failed insert is rethrown as AppError before any task is queued.
            long messageEntityId = messageDAO.insert(message).get();

            // 发送消息
            SendMessageTask sendMessageTask = new SendMessageTask(messageEntityId);
            // The task holds only the entity id, so the row must already exist when the task is
            // added.
            taskManager.add(sendMessageTask);

            // 更新room last message time
            Room room = updateRoomLastMessageTime(message.getTo(), now);

            EventTracker.getInstance().sendMessage(message, room);

        } catch (InterruptedException | ExecutionException e) {
            throw new AppError(e);
        }

        return message;
    }

    /**
     * Expects a message that is already stored. The response updates its fields, it is marked
     * sent, the room's last message time is raised to its created time, and it is saved.
     */
    public void processMessageSentResponse(Message message, JSONObject jsonResponse) throws JSONException {
        message.update(jsonResponse);
        message.setSent(true);

        updateRoomLastMessageTime(message.getTo(), message.getCreatedTime());

        messageDAO.update(message);

        // Update listeners are queued before sent handlers on the same handler, so they run first.
        notifyMessageUpdate(message);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (OnMessageSentHandler handler : onMessageSentHandlers) {
                    handler.onMessageSent(message);
                }
            }

        }, 0);
    }

    /**
     * Looks up by local entity id, while the String overload looks up by the message id used for
     * arrivals.
     */
    public Message getMessage(long messageId) {
        return messageDAO.get(messageId);
    }

    public Message getMessage(String messageId) {
        return messageDAO.getMessage(messageId);
    }

    public void updateMessage(Message message) {
        messageDAO.update(message);
    }

    public Map<String, Integer> getUnreadCountForAllRooms() {
        return this.messageDAO.getUnreadCountForAllRooms();
    }

    /**
     * Takes the local entity id, as given to SendMessageTask. A missing row makes checkNotNull
     * throw NullPointerException; otherwise the error is stored on the message and update
     * listeners are told.
     */
    public void notifySentMessageError(long messageEntityId, Exception e) {
        Message message = messageDAO.get(messageEntityId);
        Preconditions.checkNotNull(message);
        message.setError(e);
        messageDAO.update(message);
        notifyMessageUpdate(message);
    }
}

/*
 * Persists messages in SQLite through the sqlite4java queue passed to EntityDAO and reads them
 * back as their concrete classes. getDBColumns and getEntity must agree on column order, since
 * rows are read by position after the base columns. Every list or single-message read goes through
 * getMessages, which runs the query and then loadRelations. That step attaches senders and
 * stickers with one user lookup and at most one sticker lookup. Room queries are built by
 * selectInRoom; counts and the bulk read-flag update use their own statements.
 */
package com.obletec.howler.message;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.obletec.howler.EntityDAO;
import com.obletec.howler.db.SQLIndexQuery;
import com.obletec.howler.db.SQLLiteBinder;
import com.obletec.howler.db.SQLQuery;
import com.obletec.howler.db.SQLSelectQuery;
import com.obletec.howler.db.SQLUpdateQuery;
import com.obletec.howler.db.Sort;
import com.obletec.howler.db.column.BooleanColumn;
import com.obletec.howler.db.column.Column;
import com.obletec.howler.db.column.TextColumn;
import com.obletec.howler.db.condition.Condition;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stores messages of every type in one table, oldest first. The server id is not unique: my own
 * message has none until the server answers. Senders are not foreign keys, since messages can come
 * from users not stored yet. Lists come back with their sender and sticker loaded.
 */
public class MessageDAO extends EntityDAO<Message> {
    public static final String TABLE_NAME = "message";
    public static final String ID = "id";
    public static final String REQUEST_ID = "request_id";
    public static final String TYPE = "type";
    public static final String ROOM_ID = "room_id";
    public static final String SENDER_ID = "sender_id";
    public static final String IS_READ = "is_read";
    public static final String IS_SENT = "is_sent";
    public static final String ERROR = "error";
    public static final String META = "meta";
    public static final String LOCAL_AUDIO_PATH = "local_audio_path";
    public static final String LOCAL_PHOTO_PATH = "local_photo_path";
    public static final String AUDIO_URL = "audio_url";
    public static final String PHOTO_URL = "photo_url";
    public static final String THUMBNAIL_URL = "thumbnail_url";

    private final ObletecUserDAO obletecUserDAO;
    private final StickerDAO stickerDAO;

    public MessageDAO(SQLiteQueue queue, ObletecUserDAO obletecUserDAO, StickerDAO stickerDAO) {
        super(queue, Message.class);
        this.obletecUserDAO = obletecUserDAO;
        this.stickerDAO = stickerDAO;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * getEntity reads these back by position, in this order.
     */
    @Override
    protected List<Column> getDBColumns(Message m) {
        // Each cast is null when m is not of that class; a PhotoMessage matches both, so it fills
        // the audio and the photo columns.
        AudioMessage audio = m instanceof AudioMessage ? (AudioMessage) m : null;
        PhotoMessage photo = m instanceof PhotoMessage ? (PhotoMessage) m : null;
        List<Column> columns = super.getDBColumns(m);
        // With m null every value is null or false, leaving only the column names and types
        // meaningful.
        columns.add(new TextColumn(ID, m == null ? null : m.getId()));
        columns.add(new TextColumn(REQUEST_ID, m == null ? null : m.getRequestId()));
        columns.add(new TextColumn(TYPE, m == null ? null : m.getType()));
        columns.add(new TextColumn(ROOM_ID, m == null ? null : m.getTo()));
        columns.add(new TextColumn(SENDER_ID, m == null ? null : m.getSenderUserId()));
        columns.add(new BooleanColumn(IS_READ, m != null && m.isRead()));
        columns.add(new BooleanColumn(IS_SENT, m != null && m.isSent()));
        columns.add(new TextColumn(ERROR, m == null ? null : m.getErrorText()));
        // The metadata is stored as JSON text and parsed back in getEntity.
        columns.add(new TextColumn(META, m == null ? null : m.getRawMeta().toString()));
        columns.add(new TextColumn(LOCAL_AUDIO_PATH, audio == null ? null : audio.getLocalAudioPath()));
        columns.add(new TextColumn(LOCAL_PHOTO_PATH, photo == null ? null : photo.getLocalPhotoPath()));
        columns.add(new TextColumn(AUDIO_URL, audio == null ? null : audio.getAudioUrl()));
        columns.add(new TextColumn(PHOTO_URL, photo == null ? null : photo.getPhotoUrl()));
        columns.add(new TextColumn(THUMBNAIL_URL, photo == null ? null : photo.getThumbnailUrl()));
        return columns;
    }

    @Override
    protected SQLIndexQuery[] getIndexQueries() {
        // The index covers room plus creation time, matching the room filter and the sort of
        // selectInRoom.
        return new SQLIndexQuery[]{
                new SQLIndexQuery(getTableName(), getTableName() + "_room_time").addColumn(ROOM_ID).addColumn(CREATED_TIME)
        };
    }

    /**
     * Message is abstract, so the class is picked by the stored type.
     */
    @Override
    protected Message getEntity(SQLiteStatement st) throws Exception {
        // Offsets count from the first column after the base ones: +0 id, +1 request id, +2 type,
        // +3 room, +4 sender, +5 read, +6 sent, +7 error, +8 meta, and +9 to +13 the type-specific
        // paths and URLs.
        int column = getBaseColumnOffset();
        // The type is read first to choose the class; an unknown type makes getEntity throw
        // InvalidMessageTypeException.
        Message m = MessageFactory.newMessage(st.columnString(column + 2));
        m.setId(st.columnString(column));
        m.setRequestId(st.columnString(column + 1));
        m.setTo(st.columnString(column + 3));
        m.setSenderUserId(st.columnString(column + 4));
        // Booleans are stored as integers, so only 1 reads as true.
        m.setRead(st.columnInt(column + 5) == 1);
        m.setSent(st.columnInt(column + 6) == 1);
        m.setErrorText(st.columnString(column + 7));
        m.setRawMeta(new JSONObject(st.columnString(column + 8)));
        // For a PhotoMessage this block and the next both run, restoring the audio path and audio
        // URL as well as the photo path and URLs.
        if (m instanceof AudioMessage) {
            ((AudioMessage) m).setLocalAudioPath(st.columnString(column + 9));
            ((AudioMessage) m).setAudioUrl(st.columnString(column + 11));
        }
        if (m instanceof PhotoMessage) {
            ((PhotoMessage) m).setLocalPhotoPath(st.columnString(column + 10));
            ((PhotoMessage) m).setPhotoUrl(st.columnString(column + 12));
            ((PhotoMessage) m).setThumbnailUrl(st.columnString(column + 13));
        }
        setSharedProperty(st, m);
        return m;
    }

    /**
     * Sets the sender, a user holding only the id when none is stored, and the sticker. Runs
     * after the query's job, never inside one.
     */
    private List<Message> loadRelations(List<Message> messages) {
        // A set, so each sender id is looked up once however many of its messages are in the list.
        Set<String> senderIds = new HashSet<>();
        boolean hasSticker = false;
        for (Message m : messages) {
            senderIds.add(m.getSenderUserId());
            // Stickers are loaded only when at least one sticker message is present, and then the
            // whole sticker list is read.
            hasSticker |= m instanceof StickerMessage;
        }
        Map<String, ObletecUser> users = new HashMap<>();
        for (ObletecUser user : obletecUserDAO.getUsersByIds(new ArrayList<>(senderIds))) {
            users.put(user.getId(), user);
        }
        Map<String, Sticker> stickers = new HashMap<>();
        if (hasSticker) {
            for (Sticker sticker : stickerDAO.getStickers()) {
                stickers.put(sticker.getId(), sticker);
            }
        }
        for (Message m : messages) {
            ObletecUser sender = users.get(m.getSenderUserId());
            // A sender missing from the users table still gets a user object, so every returned
            // message has a non-null sender.
            if (sender == null) {
                sender = new ObletecUser();
                sender.setId(m.getSenderUserId());
            }
            m.setSenderUser(sender);
            // Left null when the sticker id is not among the stored stickers.
            if (m instanceof StickerMessage) {
                ((StickerMessage) m).setSticker(stickers.get(((StickerMessage) m).getStickerId()));
            }
        }
        return messages;
    }

    /**
     * The room's condition, then each further one joined by AND.
     */
    private static Condition[] inRoom(String roomId, Condition... more) {
        // For example inRoom("r", a, b) yields [room = r, AND a, AND b].
        Condition[] conditions = new Condition[more.length + 1];
        conditions[0] = Condition.eq(ROOM_ID, roomId);
        for (int i = 0; i < more.length; i++) {
            conditions[i + 1] = Condition.and(more[i]);
        }
        return conditions;
    }

    private SQLSelectQuery selectInRoom(String roomId, Condition... more) {
        // The entity id as the second key gives a fixed order to messages with the same creation
        // time.
        return SQLQuery.select("*").from(getTableName()).where(inRoom(roomId, more))
                .sort(new Sort.SortPair(CREATED_TIME, Sort.Order.ASC), new Sort.SortPair(ENTITY_ID, Sort.Order.ASC));
    }

    private List<Message> getMessages(SQLSelectQuery query) {
        return loadRelations(getEntities(query));
    }

    private Message getFirst(SQLSelectQuery query) {
        // Requests one row; an empty result gives null.
        List<Message> messages = getMessages(query.limit(0, 1));
        return messages.isEmpty() ? null : messages.get(0);
    }

    public List<Message> getMessagesInRoom(String roomId) {
        return getMessages(selectInRoom(roomId));
    }

    public List<Message> getUnreadMessagesInRoom(String roomId) {
        // Uses the same ordering, so unread messages come oldest first.
        return getMessages(selectInRoom(roomId, Condition.eq(IS_READ, false)));
    }

    /**
     * Leaves out the messages of userId unless it is null, and keeps only the given type unless
     * it is null.
     */
    public List<Message> getMessagesInRoomExcludeUser(String roomId, String userId, String type) {
        // For example userId "u1" and type "audio" give room = r AND sender_id != u1 AND type =
        // audio; with both null, every message of the room is returned.
        List<Condition> conditions = new ArrayList<>();
        if (userId != null) {
            conditions.add(Condition.notEq(SENDER_ID, userId));
        }
        if (type != null) {
            conditions.add(Condition.eq(TYPE, type));
        }
        return getMessages(selectInRoom(roomId, conditions.toArray(new Condition[0])));
    }

    public int getUnreadMessagesCount(String roomId) {
        // Counts rows with is_read false in the room without loading any message.
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(inRoom(roomId, Condition.eq(IS_READ, false))));
    }

    public int getUnreadMessagesCount() {
        // The same count over every room.
        return count(SQLQuery.select("COUNT(*)").from(getTableName()).where(Condition.eq(IS_READ, false)));
    }

    public int getSentMessageCount(String roomId, String senderId) {
        // Counts only the messages in the room that are flagged sent and come from senderId.
        return count(SQLQuery.select("COUNT(*)").from(getTableName())
                .where(inRoom(roomId, Condition.eq(IS_SENT, true), Condition.eq(SENDER_ID, senderId))));
    }

    /**
     * The oldest unread message created after afterTime; 0 means any.
     */
    public Message getOldestUnreadMessageInRoom(String roomId, long afterTime) {
        // gt is strict, so a message created exactly at afterTime is excluded.
        return getFirst(selectInRoom(roomId, Condition.eq(IS_READ, false), Condition.gt(CREATED_TIME, afterTime)));
    }

    public Message getNextMessageInRoom(String roomId, long createdTime) {
        // The first message after createdTime in ascending order; one with the same creation time
        // as the current message is skipped.
        return getFirst(selectInRoom(roomId, Condition.gt(CREATED_TIME, createdTime)));
    }

    public Message getLastMessageInRoom(String roomId) {
        // Asks for descending order on both keys and takes one row.
        return getFirst(selectInRoom(roomId)
                .sort(new Sort.SortPair(CREATED_TIME, Sort.Order.DESC), new Sort.SortPair(ENTITY_ID, Sort.Order.DESC)));
    }

    public Message getMessage(String id) {
        // Looks up by server id, not by the local entity id or the request id.
        return getFirst(SQLQuery.select("*").from(getTableName()).where(Condition.eq(ID, id)));
    }

    /**
     * Queued without waiting; later jobs on the queue see the change.
     */
    public void markAllRead(final String roomId) {
        // execute without complete returns at once; the update runs later on the queue's thread.
        dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                SQLUpdateQuery query = SQLQuery.updateFrom(getTableName())
                        .setColumnValue(new BooleanColumn(IS_READ, true))
                        .where(Condition.eq(ROOM_ID, roomId));
                // The statement is disposed in finally, so a failed step does not leave it open on
                // the connection.
                SQLiteStatement st = connection.prepare(query.toSQL());
                try {
                    query.bind(new SQLLiteBinder(st));
                    st.step();
                } finally {
                    st.dispose();
                }
                return null;
            }
        });
    }

    /**
     * Unread count by room id; rooms without unread messages are absent.
     */
    public Map<String, Integer> getUnreadCountForAllRooms() {
        // complete() blocks the caller until the job has run on the queue, then returns its map.
        return dbQueue.execute(new SQLiteJob<Map<String, Integer>>() {
            @Override
            protected Map<String, Integer> job(SQLiteConnection connection) throws Throwable {
                Map<String, Integer> counts = new HashMap<>();
                SQLiteStatement st = connection.prepare("SELECT " + ROOM_ID + ", COUNT(*) FROM " + TABLE_NAME
                        + " WHERE " + IS_READ + " = ? GROUP BY " + ROOM_ID);
                try {
                    // Binds 0, the stored form of false, to select unread rows.
                    st.bind(1, 0);
                    while (st.step()) {
                        // Each grouped row gives a room id and its count, so a room appears at
                        // most once.
                        counts.put(st.columnString(0), st.columnInt(1));
                    }
                } finally {
                    st.dispose();
                }
                return counts;
            }
        }).complete();
    }
}

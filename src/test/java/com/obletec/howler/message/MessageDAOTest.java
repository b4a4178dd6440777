/*
 * Runs MessageDAO against a real SQLite file in a temporary folder, reached through an
 * SQLiteQueue, together with the user and sticker DAOs it uses to fill in senders and stickers.
 * setUp creates the tables and stores user "bob" and sticker "s1". store fills in room, sender,
 * time and read flag, then waits on insert's future, so later queries see the row. The tests cover
 * the round trip of each message type, merging a server reply into a message being sent, the
 * factory's choice of class by type, and the unread and room queries.
 */
package com.obletec.howler.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserDAO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDAOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SQLiteQueue queue;
    private ObletecUserDAO userDAO;
    private StickerDAO stickerDAO;
    private MessageDAO messageDAO;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new database file, so no rows carry over between tests.
        queue = TestDatabase.open(folder.newFile("howler.db"));
        userDAO = new ObletecUserDAO(queue);
        stickerDAO = new StickerDAO(queue);
        messageDAO = new MessageDAO(queue, userDAO, stickerDAO);
        TestDatabase.createTables(userDAO, messageDAO, stickerDAO);

        ObletecUser bob = new ObletecUser();
        bob.setId("bob");
        bob.setName("Bob");
        bob.setPhone("+1555");
        // get blocks until the queued insert has run, so bob exists before any message names him.
        userDAO.insert(bob).get();
        Sticker sticker = new Sticker();
        sticker.setId("s1");
        sticker.setSoundFileName("s1.m4a");
        stickerDAO.insertOrUpdateSticker(sticker);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    /**
     * Returns the same object it stored, so tests can compare it with query results; created times
     * set the order in which queries return messages.
     */
    private <M extends Message> M store(M message, String room, String sender, long time, boolean read) throws Exception {
        message.setTo(room);
        message.setSenderUserId(sender);
        message.setCreatedTime(time);
        message.setRead(read);
        messageDAO.insert(message).get();
        return message;
    }

    @Test
    public void everyTypeComesBackWithItsDataSenderAndSticker() throws Exception {
        store(new TextMessage("hello", null), "r1", "bob", 10, true);
        store(new AudioMessage("/a/1.mp4", 1500, null), "r1", "me", 20, true);
        store(new PhotoMessage("/p/1.jpg", "/a/2.mp4", 2500, null), "r1", "bob", 30, true);
        store(new PhotoMessage("/p/2.jpg", null, 0, null), "r1", "bob", 40, true);
        store(new StickerMessage("s1"), "r1", "bob", 50, true);
        // A sticker id with no stored sticker, still kept as a message.
        store(new StickerMessage("unknown"), "r1", "bob", 60, true);

        // Messages come back in created-time order, 10 up to 60, which is what the indexes below
        // rely on.
        List<Message> messages = messageDAO.getMessagesInRoom("r1");

        assertEquals(6, messages.size());
        assertEquals("hello", ((TextMessage) messages.get(0)).getText());
        assertEquals("Bob", messages.get(0).getSenderUser().getName());
        AudioMessage audio = (AudioMessage) messages.get(1);
        assertEquals(Long.valueOf(1500), audio.getDuration());
        assertEquals("/a/1.mp4", audio.getFileMap().get("audio").getPath());
        // No stored user: a placeholder holding the id.
        assertEquals("me", audio.getSenderUser().getId());
        assertEquals("Guest", audio.getSenderUser().getName());
        PhotoMessage photo = (PhotoMessage) messages.get(2);
        assertEquals("/p/1.jpg", photo.getLocalPhotoPath());
        assertEquals(Long.valueOf(2500), photo.getDuration());
        assertTrue(photo.hasAudio());
        // A photo with audio carries two files, a photo without audio only its picture.
        assertEquals(2, photo.getFileMap().size());
        PhotoMessage silentPhoto = (PhotoMessage) messages.get(3);
        assertFalse(silentPhoto.hasAudio());
        assertEquals(1, silentPhoto.getFileMap().size());
        StickerMessage sticker = (StickerMessage) messages.get(4);
        assertEquals("s1", sticker.getSticker().getId());
        assertTrue(sticker.hasAudio());
        // An unknown sticker id gives a null sticker, not a missing message.
        assertNull(((StickerMessage) messages.get(5)).getSticker());
        assertEquals(Arrays.asList("text", "audio", "photo", "photo", "sticker", "sticker"), types(messages));
        // A copy from the database equals the one held in a list.
        assertEquals(1, messages.indexOf(messageDAO.get(audio.getEntityId())));
    }

    @Test
    public void serverReplyReplacesTimeAndKeepsLocalFiles() throws Exception {
        // A message still being sent, with a local created time far above any reply's time; the
        // reply's 1234 must replace it.
        PhotoMessage sending = store(new PhotoMessage("/p/1.jpg", "/a/1.mp4", 900, "r1"), "r1", "me", Long.MAX_VALUE / 2, true);
        sending.setRequestId("uuid-1");
        messageDAO.update(sending).get();
        // Messages not yet marked sent are not counted.
        assertEquals(0, messageDAO.getSentMessageCount("r1", "me"));

        // client_id matches the request id, and the message's own metadata is reused so its
        // duration of 900 survives the merge.
        JSONObject reply = new JSONObject().put("id", "m1").put("client_id", "uuid-1").put("type", "photo")
                .put("to", "r1").put("sender_id", "me").put("created_time", 1234L)
                .put("metadata", sending.getRawMeta()).put("thumbnail_url", "http://h/t.jpg");
        sending.update(reply);
        sending.setSent(true);
        messageDAO.update(sending).get();

        // After the update the message is found by the server's id "m1", and its local file paths
        // are still kept.
        PhotoMessage stored = (PhotoMessage) messageDAO.getMessage("m1");
        assertEquals(1234L, stored.getCreatedTime());
        assertEquals("/p/1.jpg", stored.getLocalPhotoPath());
        assertEquals("/a/1.mp4", stored.getLocalAudioPath());
        assertEquals("http://h/t.jpg", stored.getThumbnailUrl());
        assertEquals(Long.valueOf(900), stored.getDuration());
        assertEquals("uuid-1", stored.getRequestId());
        assertEquals(1, messageDAO.getSentMessageCount("r1", "me"));
        // Another member's message, sent as all that arrive are, is not counted as mine.
        messageDAO.insert(new MessageFactory().create(reply.put("id", "m2").put("sender_id", "bob"))).get();
        assertEquals(1, messageDAO.getSentMessageCount("r1", "me"));

        // Storing an error writes its text, which includes the exception message; update's future
        // yields true.
        sending.setError(new RuntimeException("lost"));
        assertTrue(messageDAO.update(sending).get());
        assertTrue(messageDAO.get(sending.getEntityId()).getErrorText().contains("lost"));
    }

    @Test
    public void factoryBuildsTheClassOfTheType() throws Exception {
        JSONObject json = new JSONObject().put("id", "m2").put("type", "sticker").put("to", "r1")
                .put("sender_id", "bob").put("created_time", 5L).put("metadata", new JSONObject().put("sticker_id", "s1"));
        // The "sticker" type gives a StickerMessage whose sticker id comes from metadata.
        StickerMessage message = (StickerMessage) new MessageFactory().create(json);
        assertEquals("s1", message.getStickerId());
        assertEquals("r1", message.getTo());

        try {
            // An unknown type must throw InvalidMessageTypeException; fail catches the case where
            // nothing is thrown.
            new MessageFactory().create(json.put("type", "video"));
            fail();
        } catch (InvalidMessageTypeException expected) {
        }
    }

    @Test
    public void unreadStateAndRoomQueries() throws Exception {
        store(new TextMessage("a", null), "r1", "bob", 10, true);
        Message unread1 = store(new AudioMessage("/a", 1, null), "r1", "bob", 20, false);
        store(new PhotoMessage("/p", null, 0, null), "r1", "me", 30, true);
        Message unread2 = store(new PhotoMessage("/p2", null, 0, null), "r1", "bob", 40, false);
        // An unread message in a second room, for checking per-room and total counts.
        store(new TextMessage("other room", null), "r2", "bob", 15, false);

        assertEquals(2, messageDAO.getUnreadMessagesCount("r1"));
        // The total spans all rooms: 2 in r1 plus 1 in r2.
        assertEquals(3, messageDAO.getUnreadMessagesCount());
        Map<String, Integer> perRoom = messageDAO.getUnreadCountForAllRooms();
        assertEquals(2, (int) perRoom.get("r1"));
        assertEquals(1, (int) perRoom.get("r2"));
        assertEquals(Arrays.asList(unread1, unread2), messageDAO.getUnreadMessagesInRoom("r1"));
        // Returns the oldest unread message strictly after the given time: from 0 the one at 20,
        // from 20 the one at 40, from 40 none.
        assertEquals(unread1, messageDAO.getOldestUnreadMessageInRoom("r1", 0));
        assertEquals(unread2, messageDAO.getOldestUnreadMessageInRoom("r1", 20));
        assertNull(messageDAO.getOldestUnreadMessageInRoom("r1", 40));
        // The next message after time 20 is the read one at 30, so this query ignores the read
        // flag.
        assertEquals(30, messageDAO.getNextMessageInRoom("r1", 20).getCreatedTime());
        assertEquals(unread2, messageDAO.getLastMessageInRoom("r1"));

        // The photo viewer's filter: a type, with or without leaving out a sender.
        assertEquals(Arrays.asList("photo", "photo"), types(messageDAO.getMessagesInRoomExcludeUser("r1", null, "photo")));
        // Leaving out "me" drops the photo at 30, leaving bob's photo at 40.
        assertEquals(Arrays.asList(unread2), messageDAO.getMessagesInRoomExcludeUser("r1", "me", "photo"));
        // A null type keeps every type; without "me" the messages at 10, 20 and 40 remain.
        assertEquals(3, messageDAO.getMessagesInRoomExcludeUser("r1", "me", null).size());

        // Marks only r1, so the r2 message is still counted in the total.
        messageDAO.markAllRead("r1");
        assertEquals(0, messageDAO.getUnreadMessagesCount("r1"));
        assertEquals(1, messageDAO.getUnreadMessagesCount());
        assertNull(messageDAO.getOldestUnreadMessageInRoom("r1", 0));
    }

    /**
     * Lists each message's type string in query order, for compact comparisons.
     */
    private static List<String> types(List<Message> messages) {
        List<String> types = new ArrayList<>();
        for (Message m : messages) {
            types.add(m.getType());
        }
        return types;
    }
}

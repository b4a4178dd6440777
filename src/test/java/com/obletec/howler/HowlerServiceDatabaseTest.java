package com.obletec.howler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.message.MessageDAO;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomDAO;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.task.SendMessageTask;
import com.obletec.howler.task.TaskDAO;
import com.obletec.howler.user.Contact;
import com.obletec.howler.user.ContactDAO;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.LocalUserDAO;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The database as HowlerService opens it: a second queue on the same file plays the part of
 * data stored earlier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HowlerServiceDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dbFile = new File(app.getFilesDir(), "howler.db");

    private HowlerService startService() {
        HowlerService service = TestServer.injectedService();
        // A blocking read runs after every job the service queued so far.
        service.getMessageManager().getUnreadMessageCount();
        return service;
    }

    private static long count(SQLiteQueue queue, String table) throws Exception {
        return TestDatabase.queryLong(queue, "SELECT COUNT(*) FROM " + table);
    }

    @Test
    public void newDatabaseIsCreatedAndResetClearsEverythingButStickers() throws Exception {
        HowlerService service = startService();
        SQLiteQueue queue = TestDatabase.open(dbFile);
        assertEquals(7, (int) MetaDAO.fetchOldVersion(queue).get());
        long stickers = count(queue, "sticker");
        ObletecUser me = new ObletecUser();
        me.setId("me");
        new ObletecUserDAO(queue).insert(me).get();
        Contact contact = new Contact();
        contact.setUserId("me");
        contact.setContactId("me");
        new ContactDAO(queue).insert(contact).get();
        new MessageDAO(queue, null, null).insert(new TextMessage("hi", "r1")).get();
        new TaskDAO(queue).insert(new SendMessageTask(1)).get();
        Room room = new Room();
        room.setId("r1");
        new RoomDAO(queue).insert(room).get();
        LocalUser local = new LocalUser();
        local.setId("l1");
        new LocalUserDAO(queue).insert(local).get();
        Sticker sticker = new Sticker();
        sticker.setId("s-test");
        new StickerDAO(queue).insert(sticker).get();

        service.reset();
        service.getMessageManager().getUnreadMessageCount();

        for (String table : new String[]{"obletec_user", "contact", "message", "task", "room", "local_user"}) {
            assertEquals(table, 0, count(queue, table));
        }
        assertEquals(stickers + 1, count(queue, "sticker"));
        TestDatabase.close(queue);
    }

    /**
     * A version 2 database: users in "user", contacts without the new-contact flag, local users
     * with plain phone strings, and no sticker table.
     */
    @Test
    public void version2DatabaseIsUpgradedOnStartAndKeepsItsRows() throws Exception {
        String base = "entity_id INTEGER PRIMARY KEY AUTOINCREMENT, created_time INTEGER, modified_time INTEGER, ";
        String user = "id TEXT UNIQUE, name TEXT, phone TEXT UNIQUE, avatar_url TEXT, status INTEGER, dummy INTEGER, last_activity_time INTEGER";
        SQLiteQueue queue = TestDatabase.open(dbFile);
        MetaDAO.createTableIfNeeded(queue).get();
        MetaDAO.insertMetaDbVersion(queue, 2).get();
        TestDatabase.createTables(new MessageDAO(queue, null, null), new TaskDAO(queue), new RoomDAO(queue));
        TestDatabase.exec(queue,
                "CREATE TABLE user (" + base + user + ")",
                "INSERT INTO user (id, name, phone, status) VALUES ('me', 'Me', '+1', 20), ('bob', 'Bob', '+2', 20)",
                "CREATE TABLE contact (" + base + "user_id TEXT, contact_id TEXT, name TEXT, "
                        + "FOREIGN KEY(user_id) REFERENCES user(id), FOREIGN KEY(contact_id) REFERENCES user(id))",
                "INSERT INTO contact (user_id, contact_id, name) VALUES ('me', 'bob', 'Bobby')",
                "CREATE TABLE local_user (" + base + user + ", phones TEXT, contact_id TEXT)",
                "INSERT INTO local_user (id, name, status, phones, contact_id) VALUES ('l1', 'Ann', 20, '[\"md5-a\",\"md5-b\"]', 'c1')");
        TestDatabase.close(queue);

        startService();

        queue = TestDatabase.open(dbFile);
        assertEquals(7, (int) MetaDAO.fetchOldVersion(queue).get());
        ObletecUserDAO userDAO = new ObletecUserDAO(queue);
        ObletecUser bob = userDAO.getUserById("bob");
        assertEquals("Bobby", bob.getContactName());
        assertTrue(bob.isNewContact());
        LocalUser ann = new LocalUserDAO(queue).getLocalUserByContactId("c1");
        assertEquals(2, ann.getPhonesWithLabel().size());
        assertTrue(ann.containPhone("md5-b"));
        assertFalse(ann.isDirty());
        // The contact foreign keys follow the renamed table, and the sticker table exists.
        Contact self = new Contact();
        self.setUserId("me");
        self.setContactId("me");
        new ContactDAO(queue).insert(self).get();
        assertEquals(2, count(queue, "contact"));
        assertEquals(1, count(queue, "sqlite_master WHERE type = 'table' AND name = 'sticker'"));
        TestDatabase.close(queue);
    }
}

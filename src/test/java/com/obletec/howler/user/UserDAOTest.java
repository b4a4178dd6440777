/*
 * Exercises the three user DAOs against a real SQLite file. Each test gets a fresh database that
 * one queue shares among ObletecUserDAO, ContactDAO and LocalUserDAO, with tables created before
 * the test and the queue closed after it. The helpers insert a row and block on its result, so
 * later reads see it. The cases cover the user–contact join and its sort order, the rule that
 * contact rows must point at stored users, and local users' phones, scores and dirty flags.
 */
package com.obletec.howler.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;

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
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDAOTest {
    /**
     * TemporaryFolder deletes its folder after each test, so every test starts from an empty
     * database file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SQLiteQueue queue;
    private ObletecUserDAO userDAO;
    private ContactDAO contactDAO;
    private LocalUserDAO localUserDAO;

    @Before
    public void setUp() throws Exception {
        queue = TestDatabase.open(folder.newFile("howler.db"));
        userDAO = new ObletecUserDAO(queue);
        contactDAO = new ContactDAO(queue);
        localUserDAO = new LocalUserDAO(queue);
        // The tables must exist before any helper inserts, so this runs before each test and after
        // all three DAOs share the queue.
        TestDatabase.createTables(userDAO, contactDAO, localUserDAO);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    /**
     * The phone is "+" plus the id, which is why getUserByPhone("+stranger") below finds user
     * "stranger". Calling get() waits for the queued insert, and a failed insert comes out as an
     * ExecutionException.
     */
    private ObletecUser user(String id, String name, User.Status status) throws Exception {
        ObletecUser user = new ObletecUser();
        user.setId(id);
        user.setName(name);
        user.setPhone("+" + id);
        user.setStatus(status);
        userDAO.insert(user).get();
        return user;
    }

    /**
     * The owner goes in as the user id and the other user as the contact id. Calling get() turns a
     * rejected insert into an ExecutionException, which contactsMustReferToStoredUsers catches.
     */
    private Contact contact(String owner, String other, String name, boolean isNew) throws Exception {
        Contact contact = new Contact();
        contact.setUserId(owner);
        contact.setContactId(other);
        contact.setName(name);
        contact.setNewContact(isNew);
        contactDAO.insert(contact).get();
        return contact;
    }

    @Test
    public void contactListJoinsUsersWithTheirContactRows() throws Exception {
        user("me", "Me", User.Status.ACTIVE);
        user("bob", "bob", User.Status.ACTIVE);
        user("al", "Al", User.Status.ACTIVE);
        user("dead", "Zed", User.Status.DEAD);
        user("stranger", "Stranger", User.Status.ACTIVE);
        contact("me", "bob", null, true);
        contact("me", "al", "zz Al", false);
        contact("me", "dead", null, false);
        contact("me", "me", "myself", false);

        List<String> names = new ArrayList<>();
        // In the trace, bob and al are ACTIVE and compare by contact name, else by name: "bob"
        // sorts before "zz Al". Zed is DEAD, so it comes last. "me" is left out, and stranger has
        // no contact row from "me". The contact name replaces al's own name.
        for (ObletecUser u : userDAO.getContactUsers("me")) {
            names.add(u.getName());
        }
        // Active first, then by contact name, then by name, ignoring case; never myself.
        assertEquals(Arrays.asList("bob", "zz Al", "Zed"), names);

        // getUserById carries the contact columns: bob's new flag, and a null contact name for
        // stranger, who has no contact row. An unknown id gives null.
        ObletecUser bob = userDAO.getUserById("bob");
        assertTrue(bob.isNewContact());
        assertEquals("zz Al", userDAO.getUserById("al").getContactName());
        assertNull(userDAO.getUserById("stranger").getContactName());
        assertNull(userDAO.getUserById("nobody"));
        assertEquals("stranger", userDAO.getUserByPhone("+stranger").getId());
        // Unknown ids are skipped: three ids are asked for and two are stored, so two users come
        // back.
        assertEquals(2, userDAO.getUsersByIds(Arrays.asList("al", "bob", "nobody")).size());
        assertEquals(Arrays.asList(bob.getEntityId()), userDAO.getUserEntityIdsFromUserId(Arrays.asList("bob")));

        // After the contact name is changed and every contact is marked old, the user reads should
        // show "Bobby" and a cleared new flag.
        Contact stored = contactDAO.getContact("me", "bob");
        stored.setName("Bobby");
        contactDAO.update(stored).get();
        contactDAO.markAllContactsAsOld();
        assertEquals("Bobby", userDAO.getUserById("bob").getContactName());
        assertFalse(contactDAO.getContact("me", "bob").isNewContact());

        // An existing id is updated in place. The final count of 5 shows that neither
        // insertOrUpdateUser call added a row.
        ObletecUser renamed = new ObletecUser();
        renamed.setId("stranger");
        renamed.setName("Known");
        renamed.setPhone("+stranger");
        userDAO.insertOrUpdateUser(renamed);
        assertEquals("Known", userDAO.getUserById("stranger").getName());
        // A user read with its contact name is stored again under its own profile name.
        userDAO.insertOrUpdateUser(userDAO.getUserById("al"));
        assertEquals("Al", userDAO.getUsersByIds(Arrays.asList("al")).get(0).getName());
        assertEquals(5, TestDatabase.queryLong(queue, "SELECT COUNT(*) FROM obletec_user"));
    }

    @Test
    public void contactsMustReferToStoredUsers() throws Exception {
        user("me", "Me", User.Status.ACTIVE);
        try {
            // "ghost" was never stored as a user, so this insert must fail before fail() is
            // reached.
            contact("me", "ghost", null, true);
            fail();
        } catch (ExecutionException expected) {
        }
        // A self-contact leaves one contact row pointing at "me", which blocks the user clear
        // below.
        contact("me", "me", null, true);
        // Users cannot go while contact rows still point at them; children go first.
        try {
            userDAO.clearData().get();
            fail();
        } catch (ExecutionException expected) {
        }
        contactDAO.clearData().get();
        userDAO.clearData().get();
        // Once the contact rows are gone, clearing users succeeds and leaves the table empty.
        assertEquals(0, TestDatabase.queryLong(queue, "SELECT COUNT(*) FROM obletec_user"));
    }

    @Test
    public void localUsersKeepPhonesRelationsAndScores() throws Exception {
        // The loop stores seven local users, l0 to l6, with contact ids c0 to c6, score i, names
        // alternating between lower- and upper-case initials, and dirty set only for i of 0 and 1.
        for (int i = 0; i < 7; i++) {
            LocalUser local = new LocalUser();
            local.setId("l" + i);
            local.setContactId("c" + i);
            local.setName(i % 2 == 0 ? "name" + i : "Name" + i);
            local.setRelevanceScore(i);
            local.addPhone("md5-" + i, "mobile", "Mobile");
            local.addRelation("brother", "Brother", "Sam");
            local.setDirty(i < 2);
            localUserDAO.insert(local).get();
        }

        List<LocalUser> all = localUserDAO.getLocalUsers();
        assertEquals(7, all.size());
        // The expected order name0, Name1 shows that case is ignored: a case-sensitive order would
        // put "Name1" first, because 'N' sorts before 'n'.
        assertEquals("name0", all.get(0).getName());
        assertEquals("Name1", all.get(1).getName());
        LocalUser first = localUserDAO.getLocalUserByContactId("c0");
        assertTrue(first.containPhone("md5-0"));
        assertEquals("Mobile", first.getPhonesWithLabel().get(0).getLocalizedLabel());
        assertEquals(1, first.getRelationsWithLabel().size());
        // Only i of 0 and 1 were marked dirty, giving two.
        assertEquals(2, localUserDAO.getDirtyUsers().size());

        // c0 goes from score 0 to 100. The expected suggestions are five of the seven, highest
        // first: l0 at 100, then l6 at 6.
        localUserDAO.updateScore("c0", 100);
        List<LocalUser> suggestions = localUserDAO.getSuggestionLocalUsers();
        assertEquals(5, suggestions.size());
        assertEquals("l0", suggestions.get(0).getId());
        assertEquals("l6", suggestions.get(1).getId());

        for (LocalUser local : all) {
            local.setDirty(false);
        }
        // A single batch update clears the dirty flag on all seven rows.
        localUserDAO.update(all).get();
        assertEquals(0, localUserDAO.getDirtyUsers().size());

        // Removing an existing contact id is expected to report true, and the count drops from 7
        // to 6.
        assertTrue(localUserDAO.removeLocalUserByContactId("c1"));
        assertNull(localUserDAO.getLocalUserByContactId("c1"));
        assertEquals(6, localUserDAO.getLocalUsers().size());
    }
}

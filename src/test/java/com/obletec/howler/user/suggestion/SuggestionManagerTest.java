/*
 * Checks how SuggestionManager turns call history into relevance scores for local users. Each test
 * gets a fresh SQLite file holding three contacts, each with one phone. The refresh helper
 * supplies a CallHistoryProvider that answers at once with a given error or call list, runs
 * refreshScore, and collects every result passed to its callback. The other constructor arguments
 * are null in these tests.
 */
package com.obletec.howler.user.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;
import com.obletec.howler.service.Call;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.LocalUserDAO;
import com.obletec.howler.user.LocalUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuggestionManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SQLiteQueue queue;
    private LocalUserManager localUserManager;

    @Before
    public void setUp() throws Exception {
        queue = TestDatabase.open(new File(folder.getRoot(), "test.db"));
        LocalUserDAO dao = new LocalUserDAO(queue);
        TestDatabase.createTables(dao);
        localUserManager = new LocalUserManager(dao, null);
        addContact("1", "886911111111");
        addContact("2", "886922222222");
        addContact("3", "886933333333");
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    @Test
    public void contactsCalledMostAreSuggestedFirst() {
        // Trace: contact 3 is called twice, contact 2 once, and contact 1 never, while
        // "0800000000" matches no contact. The expected order is therefore 3, 2, 1, and contact 3
        // scores 2. The callback runs once with no error.
        List<Exception> results = refresh(null, Arrays.asList(call("886933333333"), call("886922222222"),
                call("886933333333"), call("0800000000")));

        assertEquals(Arrays.asList((Exception) null), results);
        assertEquals(Arrays.asList("3", "2", "1"), suggestedContactIds());
        assertEquals(2, localUserManager.getLocalUserByContactId("3").getRelevanceScore());
    }

    @Test
    public void unreadableCallLogKeepsScoresWithoutError() {
        // This first refresh gives contact 2 a score of 1.
        refresh(null, Arrays.asList(call("886922222222")));

        // A SecurityException with no call list should still produce a single null result and
        // leave the earlier score of 1 untouched.
        List<Exception> results = refresh(new SecurityException("no permission"), null);

        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals(1, localUserManager.getLocalUserByContactId("2").getRelevanceScore());
    }

    private List<Exception> refresh(Exception error, List<Call> calls) {
        // The provider ignores the since argument and answers on the calling thread. The
        // assertions read results as soon as refreshScore returns, so they expect the callback to
        // have run by then.
        CallHistoryProvider history = (since, handler) -> handler.onCallHistoryQueried(error, calls);
        List<Exception> results = new ArrayList<>();
        new SuggestionManager(null, null, localUserManager, history, null).refreshScore(results::add);
        return results;
    }

    private List<String> suggestedContactIds() {
        List<String> ids = new ArrayList<>();
        for (LocalUser user : localUserManager.getSuggestionLocalUsers()) {
            ids.add(user.getContactId());
        }
        return ids;
    }

    private void addContact(String contactId, String phone) throws Exception {
        LocalUser user = new LocalUser();
        user.setContactId(contactId);
        user.setName("Contact " + contactId);
        user.addPhone(phone, "mobile", "Mobile");
        localUserManager.getLocalUserDAO().insert(user).get();
    }

    private static Call call(String phone) {
        return new Call(null, phone);
    }
}

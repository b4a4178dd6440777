/*
 * Checks the room DAO against a real SQLite file in a temporary folder: each test opens a fresh
 * database, creates the tables through the DAO and closes the queue afterwards. A helper builds
 * and inserts rooms, blocking on the returned future so that later reads see each write. One test
 * covers sort order, stored members and roles, a type change and removal; the other checks that
 * the group-type query lets go of the database so a second connection can delete.
 */
package com.obletec.howler.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.TestDatabase;
import com.obletec.howler.db.Sort;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomDAOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private SQLiteQueue queue;
    private RoomDAO roomDAO;

    @Before
    public void setUp() throws Exception {
        // The file is kept in a field because the second test opens its own connection on the same
        // path.
        file = folder.newFile("howler.db");
        queue = TestDatabase.open(file);
        roomDAO = new RoomDAO(queue);
        // Tables are created through the DAO, so this must follow opening the queue.
        TestDatabase.createTables(roomDAO);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.close(queue);
    }

    /**
     * Every room gets members "a" (owner) and "b" (member), and a last-message time of ten times
     * its modified time, so modified 3 gives 30.
     */
    private Room room(String id, String type, long modified) throws Exception {
        Room room = new Room();
        room.setId(id);
        room.setName("Room " + id);
        room.setType(type);
        room.setModifiedTime(modified);
        room.setLastMessageTime(modified * 10);
        room.setMembers(Arrays.asList(new RoomMember("a", RoomMember.MemberRole.OWNER),
                new RoomMember("b", RoomMember.MemberRole.MEMBER)));
        // Waiting on the future makes sure the queued insert has finished before the caller reads.
        roomDAO.insert(room).get();
        return room;
    }

    @Test
    public void roomsKeepMembersAndComeNewestFirst() throws Exception {
        // The rooms go in out of order (1, 3, 2), so only the descending sort can put "new" first
        // and "old" last.
        room("old", Room.ROOM_TYPE_DIRECT, 1);
        Room group = room("new", Room.ROOM_TYPE_DIRECT, 3);
        room("middle", Room.ROOM_TYPE_DIRECT, 2);
        // All three rooms are direct, so no group room is found yet.
        assertFalse(roomDAO.hasGroupTypeRoom());

        List<Room> rooms = roomDAO.getRooms(new Sort.SortPair("modified_time", Sort.Order.DESC));
        assertEquals("new", rooms.get(0).getId());
        assertEquals("old", rooms.get(2).getId());

        Room stored = roomDAO.getRoomById("new");
        assertEquals(30, stored.getLastMessageTime());
        assertEquals(2, stored.getMembers().size());
        assertTrue(stored.hasMember("b"));
        // The owner was listed first, so this also shows the member order survives the round trip.
        assertEquals(RoomMember.MemberRole.OWNER, stored.getMembers().get(0).getRole());

        group.setType(Room.ROOM_TYPE_GROUP);
        // The room is updated with only member "c", and the read at the end of this block finds
        // "c", so the stored members follow the update.
        group.setMembers(Arrays.asList(new RoomMember("c", RoomMember.MemberRole.MEMBER)));
        roomDAO.update(group).get();
        assertTrue(roomDAO.hasGroupTypeRoom());
        assertTrue(roomDAO.getRoomById("new").hasMember("c"));

        // The removal's future yields true when the row is gone.
        assertTrue(roomDAO.remove(group).get());
        assertNull(roomDAO.getRoomById("new"));
        assertFalse(roomDAO.hasGroupTypeRoom());
    }

    @Test
    public void countingGroupRoomsLeavesTheDatabaseFreeToWrite() throws Exception {
        room("a", Room.ROOM_TYPE_GROUP, 1);
        // The count runs first, so any lock it still held would block the delete that follows.
        assertTrue(roomDAO.hasGroupTypeRoom());
        // A statement left undisposed keeps its read lock: another connection could not write.
        TestDatabase.execElsewhere(file, "DELETE FROM room");
    }
}

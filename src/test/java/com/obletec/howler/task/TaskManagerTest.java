/*
 * Runs against the test server to check that a message the server refuses is dropped from the task
 * queue and does not hold back the one sent after it. The user has a room with one member, and
 * also sends to a room she does not belong to. Once the second message is sent, the task queue is
 * empty, the refused message stays unsent with no server id, and the room's other member has
 * received no message.
 */
package com.obletec.howler.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.Room;
import com.obletec.howler.ui.OtherUsers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** A 4xx answer drops the task at once (a failure of any other kind is tried again, see OfflineResendTest). */
    @Test
    public void aMessageTheServerRefusesIsNotTriedAgainAndTheNextOneGoes() throws Exception {
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        String roomId = bob.createGroup(null, service.getMe().getUserId());
        Room notHers = new Room();
        // This room holds only the two other members, so the server refuses a message the
        // signed-up user sends there.
        notHers.setId(bob.createGroup(null, carl.id));
        // Waits until the room the user belongs to has reached local storage before sending into
        // it.
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false) != null);
        MessageManager messages = service.getMessageManager();

        // The refused message is queued first, so if its task were retried it would stand ahead of
        // "hi" and keep it from being sent.
        Message refused = messages.sendTextMessage("not for you", notHers);
        Message next = messages.sendTextMessage("hi", service.getRoomManager().getRoom(roomId, false));
        TestServer.await(() -> messages.getMessage(next.getEntityId()).isSent());

        // No send tasks remain, so the refused message was not kept for another try.
        assertEquals(0, service.getTaskManager().getTasksCount(Task.TaskType.SEND_MESSAGE));
        Message stored = messages.getMessage(refused.getEntityId());
        assertFalse(stored.isSent());
        assertNull(stored.getId());
        // The only event the third member sees is the room's creation, so the refused message
        // never reached the room.
        assertEquals(1, carl.call("GET", "/events", null).getJSONArray("events").length()); // the room's creation
    }
}

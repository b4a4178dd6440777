package com.obletec.howler.task;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;

import com.obletec.howler.AppError;
import com.obletec.howler.HowlerApplication;
import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.ui.OtherUsers;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.HowlerServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineResendTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void aMessageSentWhileTheServerIsDownIsKeptAndSentByTheRestartedApp() throws Exception {
        HowlerApplication app = (HowlerApplication) RuntimeEnvironment.getApplication();
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        Member bob = Member.register("Bob");
        String roomId = bob.createGroup(null, service.getMe().getUserId());
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false) != null);
        Room room = service.getRoomManager().getRoom(roomId, false);

        // The first run sends while the server is down; its work runs on a thread of its own, so
        // that it can end like a process: its task must survive in the database.
        HowlerServer server = TestServer.start();
        server.stop();
        HandlerThread firstRun = new HandlerThread("first run");
        HowlerService restarted;
        List<Message> sent = new CopyOnWriteArrayList<>();
        try {
            firstRun.start();
            new Handler(firstRun.getLooper()).post(() -> {
                try {
                    service.getMessageManager().sendTextMessage("sent offline", room);
                } catch (AppError e) {
                    throw new AssertionError(e);
                }
            });
            Thread.sleep(500);
            firstRun.quit();
            firstRun.join();
            // Its queued database writes end too (this read waits for them): one still running
            // would hold the file's lock as the restarted app opens it, and SQLite reports busy.
            service.getRoomManager().getRoom(roomId, false);

            // The app starts again over the same database and preferences.
            restarted = new HowlerService(app.getInjector().getInstance(SystemServiceProvider.class),
                    HowlerService.ProductFlavors.PRODUCTION);
            restarted.getMessageManager().addOnMessageSentHandler(sent::add);
            long stillDown = System.currentTimeMillis() + 300;
            TestServer.await(() -> System.currentTimeMillis() > stillDown);
            assertEquals(1, restarted.getTaskManager().getTasksCount(Task.TaskType.SEND_MESSAGE));
        } finally {
            TestServer.restart();
        }

        TestServer.await(() -> !sent.isEmpty());
        assertEquals("sent offline", ((TextMessage) sent.get(0)).getText());
        TestServer.await(() -> restarted.getTaskManager().getTasksCount(Task.TaskType.SEND_MESSAGE) == 0);
        List<JSONObject> arrived = bob.arrived();
        for (JSONObject message : arrived) {
            assertEquals("sent offline", message.getJSONObject("metadata").getString("text"));
        }
        assertEquals(1, arrived.size());
    }
}

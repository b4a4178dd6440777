package com.obletec.howler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.event.LiveEventsTest;
import com.obletec.howler.event.Member;
import com.obletec.howler.ui.OtherUsers;
import com.obletec.howler.ui.contacts.ContactActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void socketFollowsTheVisibleActivitiesAndTheBadgeTheUnreadCount() throws Exception {
        ShadowChoreographer.setPaused(true); // no frame moves the clock: only the test does
        HowlerApplication app = (HowlerApplication) RuntimeEnvironment.getApplication();
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        EventReceiver receiver = service.getEventReceiver();
        ActivityController<ContactActivity> contacts = Robolectric.buildActivity(ContactActivity.class).setup();
        settle();
        TestServer.await(() -> receiver.getState() == EventReceiver.State.CONNECTED);

        Member bob = Member.register("Bob");
        String roomId = bob.createGroup(null, service.getMe().getUserId());
        bob.say(roomId, "hi");
        TestServer.await(() -> service.getMessageManager().getUnreadMessageCount() == 1);

        // To the background: the socket closes 800 ms later and the badge shows the unread count.
        contacts.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertEquals(EventReceiver.State.CONNECTED, receiver.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(EventReceiver.State.CLOSED, receiver.getState());
        assertEquals(1, lastBadge(app));

        // While in the background nothing arrives, not even after the network comes back.
        bob.say(roomId, "are you there?");
        LiveEventsTest.setNetwork(false);
        LiveEventsTest.setNetwork(true);
        settle();
        assertEquals(EventReceiver.State.CLOSED, receiver.getState());
        assertEquals(1, service.getMessageManager().getUnreadMessageCount());

        // Back to the foreground: the socket opens again and brings what was missed.
        contacts.restart().resume();
        settle();
        TestServer.await(() -> service.getMessageManager().getUnreadMessageCount() == 2);
        assertEquals(EventReceiver.State.CONNECTED, receiver.getState());
        contacts.pause().stop();
        settle();
        assertEquals(2, lastBadge(app));
    }

    /** Runs the main looper past the application's 800 ms start/stop delay and lets the socket answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The count of the last launcher badge the app set. */
    public static int lastBadge(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        throw new AssertionError("no badge set");
    }
}

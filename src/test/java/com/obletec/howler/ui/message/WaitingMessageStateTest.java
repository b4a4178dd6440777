/*
 * Drives a message screen against the test server. Ann, signed up on the device, hears Bob's
 * unread voice message by raising the phone, then records and sends a reply. Bob's next voice
 * message then plays with no action from her. Every MediaPlayer the screen creates is collected in
 * creation order, so the first entry is the unread message and the second is the reply. After each
 * step the screen is checked to be back in WaitingMessageState.
 */
package com.obletec.howler.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.ui.OtherUsers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaitingMessageStateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void aVoiceReplyArrivingAfterASendPlaysByItself() throws Exception {
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        Member bob = Member.register("Bob");
        String roomId = bob.createGroup(null, service.getMe().getUserId());
        // The screen opens the room by id, so Ann's room manager must know the room before the
        // screen is built.
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false) != null);
        // The device: a microphone hearing a tone in real time, an AAC encoder, a media player.
        MessageActivityTest.fakeAudio();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener records each player's shadow as it is made, so later waits can pick
        // players by their creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Ann opens the room with Bob's voice message unread and raises the phone: it plays, and
        // then the screen waits for new messages.
        bob.sayByVoice(roomId, "bob's voice".getBytes(StandardCharsets.UTF_8));
        TestServer.await(() -> service.getMessageManager().getUnreadMessageCount() == 1);
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("room_id", roomId))
                .setup().get();
        TestServer.await(() -> screen.getRecyclerView().getAdapter() != null);
        // The sensor reporting near is what starts playback of the unread message.
        screen.onSensorChanged(true);
        TestServer.await(() -> !players.isEmpty() && MessageActivityTest.played(players.get(0)));
        playToTheEnd();
        screen.onSensorChanged(false);
        TestServer.await(() -> screen.getCurrentState() instanceof WaitingMessageState);

        // She records a reply and sends it; the screen keeps waiting.
        screen.recordButton.performClick();
        // The fake microphone produces sound in real time, so the recording needs real elapsed
        // time; 1.3 seconds of sleep gives a clip longer than a second.
        Thread.sleep(1300);
        screen.sendButton.performClick();
        TestServer.await(() -> screen.getCurrentState() instanceof WaitingMessageState);

        // Bob's voice reply plays by itself, and then the screen waits again.
        bob.sayByVoice(roomId, "bob again".getBytes(StandardCharsets.UTF_8));
        // Exactly two players means the reply brought the only new player; recording and sending
        // are expected to create none.
        TestServer.await(() -> players.size() == 2 && MessageActivityTest.played(players.get(1)));
        assertTrue(players.get(1).getSourceUri().getPath().endsWith(".m4a"));
        // Once the reply plays by itself, it counts as read, so the unread count is back to zero.
        assertEquals(0, service.getMessageManager().getUnreadMessageCount());
        playToTheEnd();
        TestServer.await(() -> screen.getCurrentState() instanceof WaitingMessageState);
    }

    private static void playToTheEnd() {
        // The main looper stays paused under Robolectric, so advancing its clock by two seconds
        // runs what the fake players posted to finish playback within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}

/*
 * Tests the message screen's state machine without the activity lifecycle: TestMessageActivity
 * records each state asked of goToState and hands it to the real switch only when switching is
 * true, while an in-memory list answers the unread-message query. HeldState and its two subclasses
 * keep their enter and leave handlers so a test decides when a transition completes.
 * FakeAudioPlayer records played paths and route and lets a test fire the end of playback. setUp
 * wires these fakes and managers built with null dependencies into a new activity before each
 * test.
 */
package com.obletec.howler.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obletec.howler.lib.SharedPreferencesImpl;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.AudioPlayerListener;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.audio.Route;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The message screen's state machine: which state each action asks for, how goToState switches,
 * and where playback goes when a message ends. The activity is attached but not created; it
 * records the requested states and, when switching is on, switches for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageStateTest {

    public static class TestMessageActivity extends MessageActivity {
        final List<ActivityState> requested = new ArrayList<>();
        /**
         * Off by default, so states are only recorded.
         */
        boolean switching;
        /**
         * Must be in ascending created time for the first match to be the oldest.
         */
        final List<Message> unreadMessages = new ArrayList<>();

        @Override
        void goToState(ActivityState state) {
            requested.add(state);
            if (switching) {
                super.goToState(state);
            }
        }

        /**
         * Stands for the database: the first unread message after the given time.
         */
        @Override
        public Message getOldestUnreadMessage(long currentTime) {
            // Returns the first message created strictly after the given time; from time 1 with a
            // text at 2 and audio at 3 it returns the text.
            for (Message message : unreadMessages) {
                if (message.getCreatedTime() > currentTime) {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void notifyMessageUpdate(Message message) {
        }

        /**
         * Null while nothing has been asked for.
         */
        ActivityState lastRequested() {
            return requested.isEmpty() ? null : requested.get(requested.size() - 1);
        }
    }

    /**
     * Completes entering and leaving only when the test says so.
     */
    static class HeldState extends ActivityState {
        OnStateChangeHandler enterHandler;
        OnStateChangeHandler leaveHandler;

        HeldState(MessageActivity activity) {
            super(activity);
        }

        @Override
        protected void onEnterState(OnStateChangeHandler handler) {
            enterHandler = handler;
        }

        @Override
        protected void onLeaveState(OnStateChangeHandler handler) {
            leaveHandler = handler;
        }
    }

    /**
     * A class of its own, since goToState ignores a state of the current state's class.
     */
    static class OtherHeldState extends HeldState {
        OtherHeldState(MessageActivity activity) {
            super(activity);
        }
    }

    static class ThirdHeldState extends HeldState {
        ThirdHeldState(MessageActivity activity) {
            super(activity);
        }
    }

    /**
     * Plays nothing; the test reports the end of playback through the listeners.
     */
    static class FakeAudioPlayer implements AudioPlayer {
        final List<AudioPlayerListener> listeners = new ArrayList<>();
        final List<String> played = new ArrayList<>();
        Route route;

        /**
         * Only records the path; nothing ends until endPlayback is called.
         */
        @Override public void play(String path, float speed) { played.add(path); }
        @Override public void resume() { }
        @Override public void pause() { }
        @Override public void stop() { }
        @Override public void setVolume(float volume) { }
        @Override public long getDuration() { return 0; }
        @Override public long getCurrentPosition() { return 0; }
        @Override public void seekTo(long positionMs) { }
        @Override public void addListener(AudioPlayerListener listener) { listeners.add(listener); }
        @Override public void removeListener(AudioPlayerListener listener) { listeners.remove(listener); }
        @Override public boolean isPlaying() { return false; }
        @Override public boolean isPausing() { return false; }
        @Override public void setRoute(Route route) { this.route = route; }
        @Override public void setStreamType(int streamType) { }

        void endPlayback() {
            // Iterates a copy, so a listener that removes itself in onPlayEnd does not disturb the
            // loop.
            for (AudioPlayerListener listener : new ArrayList<>(listeners)) {
                listener.onPlayEnd();
            }
            // Runs main-looper work the listeners posted, such as the next state request or play.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestMessageActivity activity;
    private FakeAudioPlayer audioPlayer;

    @Before
    public void setUp() {
        // Events go to the dummy tracker rather than a real one.
        EventTracker.setInstance(new EventTracker.DummyEventTracker());
        // get without create: the activity is attached but onCreate never runs.
        activity = Robolectric.buildActivity(TestMessageActivity.class).get();
        audioPlayer = new FakeAudioPlayer();
        activity.audioPlayer = audioPlayer;
        // The remote player wraps the fake, so its plays and route reach the test.
        activity.remoteAudioPlayer = new RemoteAudioPlayer(audioPlayer, null, null, null);
        activity.remoteAudioPlayerItemFactory = new RemoteAudioPlayerItemFactory(null, "/stickers/", "/audios/");
        activity.messageManager = new MessageManager(null, null, null, null, null, null);
        activity.sharedPreferences = new SharedPreferencesImpl(activity);
    }

    /**
     * A read message of mine whose recording is on the device.
     */
    private AudioMessage readAudioMessage(String fileName, long createdTime) throws IOException {
        // A real empty file in the temporary folder, 3000 ms long, in room "room".
        AudioMessage message = new AudioMessage(folder.newFile(fileName).getPath(), 3000, "room");
        message.setRead(true);
        message.setCreatedTime(createdTime);
        return message;
    }

    private void setCurrentState(ActivityState state) throws Exception {
        // Sets the private currentState by reflection, as the test has no setter.
        Field field = MessageActivity.class.getDeclaredField("currentState");
        field.setAccessible(true);
        field.set(activity, state);
    }

    @Test
    public void goToStateLeavesThenEntersAndDropsRequestsWhileChanging() throws Exception {
        activity.switching = true;
        HeldState first = new HeldState(activity);
        setCurrentState(first);

        OtherHeldState second = new OtherHeldState(activity);
        // Leaving the first state starts; the second is not entered until that completes.
        activity.goToState(second);
        assertTrue(first.leaveHandler != null);
        assertNull(second.enterHandler);

        // Asked while the first state is still leaving: dropped for good.
        ThirdHeldState dropped = new ThirdHeldState(activity);
        // Asked while the first state is leaving.
        activity.goToState(dropped);
        // Completing the leave starts entering the second state.
        first.leaveHandler.onStateCompleted(first);
        assertTrue(second.enterHandler != null);
        // Events still reach the old state until entering completes.
        assertSame(first, activity.getCurrentState());
        // Asked again while the second state is entering: dropped as well.
        activity.goToState(dropped);
        second.enterHandler.onStateCompleted(second);
        assertSame(second, activity.getCurrentState());
        assertNull(dropped.enterHandler);
        assertNull(second.leaveHandler);

        // A state of the current state's class is ignored.
        activity.goToState(new OtherHeldState(activity));
        assertNull(second.leaveHandler);

        // A state of another class starts leaving the current one.
        activity.goToState(new ThirdHeldState(activity));
        assertTrue(second.leaveHandler != null);
    }

    @Test
    public void actionsLeadToTheirStates() throws IOException {
        NormalState normal = new NormalState(activity);
        TextMessage text = new TextMessage("hi", "room");
        AudioMessage audio = readAudioMessage("a.mp4", 1);

        normal.recordButtonTouched();
        assertTrue(activity.lastRequested() instanceof RecordingState);
        normal.onTextInputClick();
        assertTrue(activity.lastRequested() instanceof TextState);
        normal.onMessageClick(text);
        assertTrue(activity.lastRequested() instanceof TextDetailState);
        normal.onMessageClick(audio);
        assertTrue(activity.lastRequested() instanceof PlaybackState);
        // A photo also goes to PlaybackState.
        normal.onMessageClick(new PhotoMessage("/photos/p.jpg", null, 0, "room"));
        assertTrue(activity.lastRequested() instanceof PlaybackState);
        int count = activity.requested.size();
        // A sticker without sound asks for no state.
        normal.onMessageClick(new StickerMessage("sticker"));
        assertEquals("a sticker without sound opens nothing", count, activity.requested.size());

        // Raising the phone plays the oldest unread audio message, else records.
        normal.proximityStateChanged(true);
        assertTrue(activity.lastRequested() instanceof RecordingState);
        activity.unreadMessages.add(audio);
        // The read audio at time 1 now counts as unread.
        normal.proximityStateChanged(true);
        assertTrue(activity.lastRequested() instanceof PlaybackState);

        // Scrolling the list leaves text entry.
        new TextState(activity).onRecyclerViewScrolled();
        assertTrue(activity.lastRequested() instanceof NormalState);
        new TextDetailState(activity, text).onBackPressed();
        assertTrue(activity.lastRequested() instanceof NormalState);

        assertFalse(activity.isFinishing());
        // Back from NormalState finishes the activity.
        normal.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackEndsInNormalStateOrGoesOnInCoffeeMode() throws IOException {
        AudioMessage first = readAudioMessage("1.mp4", 1);
        // With both flags false the voice is routed to the speaker and playback ends in
        // NormalState.
        new PlaybackState(activity, first, false, false).onEnterState(state -> { });
        assertEquals(Route.SPEAKER, audioPlayer.route);
        assertEquals(first.getLocalAudioPath(), audioPlayer.played.get(0));
        audioPlayer.endPlayback();
        assertTrue(activity.lastRequested() instanceof NormalState);

        // Coffee mode plays the next unread message with audio, skipping texts, then waits.
        TextMessage text = new TextMessage("hi", "room");
        // The text at 2 is skipped and the audio at 3 plays next.
        text.setCreatedTime(2);
        AudioMessage next = readAudioMessage("3.mp4", 3);
        activity.unreadMessages.add(text);
        activity.unreadMessages.add(next);
        activity.requested.clear();
        // Drops the first PlaybackState's listener, so only the new one reacts.
        audioPlayer.listeners.clear();
        // With both flags true the voice goes to the receiver and playback goes on to the next
        // unread message.
        new PlaybackState(activity, first, true, true).onEnterState(state -> { });
        assertEquals(Route.RECEIVER, audioPlayer.route);
        audioPlayer.endPlayback();
        assertEquals(next.getLocalAudioPath(), audioPlayer.played.get(audioPlayer.played.size() - 1));
        // Going on to the next message asks for no state change.
        assertTrue(activity.requested.isEmpty());
        // After the last unread voice ends, the screen waits for new messages.
        audioPlayer.endPlayback();
        assertTrue(activity.lastRequested() instanceof WaitingMessageState);
    }
}

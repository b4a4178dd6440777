/*
 * Drives the message screen end to end under Robolectric against a local test server. Each test
 * signs up a new user, has Bob create a group room with them over HTTP, then opens the activity as
 * the recent list does and works its buttons, rows and proximity sensor. Device behaviour comes
 * from shadows: the FocusingCamera and Player classes, the Gallery provider, and fakeAudio's
 * microphone, encoder and media lengths. await and idle move the paused main looper's clock so
 * posted work and timers run, while sleep lets real time pass for recorder threads. Results are
 * checked in the local message manager, in the adapter's view holders, and in what Bob reports as
 * arrived.
 */
package com.obletec.howler.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.howler.AppError;
import com.obletec.howler.HowlerApplication;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.lib.AudioRecorderImpl;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.OtherUsers;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.lesson.InvitedUserLesson;
import com.obletec.howler.ui.message.cell.AudioBubbleCell;
import com.obletec.howler.ui.message.cell.MemberAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MyAudioBubbleCell;
import com.obletec.howler.ui.message.cell.MyStickerBubbleCell;
import com.obletec.howler.ui.message.cell.MyTextBubbleCell;
import com.obletec.howler.ui.widget.CustomCameraFragment;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.ui.widget.PhotoButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweaks;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The chat screen of a group room that the other member (Bob, driven over HTTP) made with the
 * signed-up user, opened as the recent list opens it: sending each kind of message, opening and
 * playing messages, and the screen's lessons. The device: a microphone hearing a tone in real
 * time, an AAC encoder, a back and a front camera that focus at once, and a media player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MessageActivityTest.FocusingCamera.class, MessageActivityTest.Player.class})
public class MessageActivityTest {

    /** A camera that reports focus as soon as it is asked to. */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        /**
         * Robolectric injects the camera this shadow belongs to, so the callback receives the same
         * instance the app opened.
         */
        @RealObject
        private Camera camera;

        /**
         * Answering synchronously with success lets a shutter press go on to capture within the
         * same click.
         */
        @Override
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }
    }

    /** A media player whose instances and speeds the test can see. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Static because Robolectric creates the shadows; setup clears the list and the create
         * listener appends each new shadow, so tests address players by creation order, such as
         * get(0) for the first voice played.
         */
        static final List<Player> created = new ArrayList<>();
        /**
         * Stays at 1 unless the app calls setPlaybackParams; with fast playback on it reads 1.5.
         */
        float speed = 1f;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    /** The gallery: any picked item is the picture at {@link #path}; with none, it has no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; tests set it before each pick,
         * and null gives an empty cursor.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The single DATA column through which the app turns a picked content URI into a file
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // With no path the cursor has no rows, which the photo test expects to be refused with
            // the cannot_save_image toast.
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            // The uri, projection and selection are ignored, so every item number gets the same
            // row.
            return cursor;
        }

        /**
         * Returning true lets the provider load; the write and type operations do nothing here.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // The signed-up user's service, from which the room, messages, stickers, preferences' effects
    // and file paths are read.
    private HowlerService service;
    private Member bob;
    private String roomId;
    // Each opened screen's controller, so lessonsShowOnceEach can pause, stop and destroy every
    // screen before opening a new one.
    private final List<ActivityController<MessageActivity>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class; each test then signs up with a new phone, giving it its own user
        // and room.
        TestServer.start();
    }

    @Before
    public void signUpAndJoinRoom() throws Exception {
        service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        bob = Member.register("Bob");
        roomId = bob.createGroup("Trip", service.getMe().getUserId());
        // Bob creates the room on the server; this waits until the local room manager has it, so
        // the screen opened later can find the room.
        await(() -> service.getRoomManager().getRoom(roomId, false) != null);

        fakeAudio();
        // Camera id 0 faces back and id 1 faces front; the photo test expects the front camera (1)
        // to open first and switching to open 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Cleared before the listener is set so players from an earlier test cannot shift the
        // indexes tests read.
        Player.created.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> Player.created.add((Player) shadow));
    }

    /**
     * The device's sound: a microphone hearing a tone in real time, an AAC encoder, and media the
     * media player takes to last 1.5 s.
     */
    public static void fakeAudio() {
        // Each read sleeps for the time its bytes take at 88200 bytes a second, so a 4410-byte
        // read waits 50 ms and a test's 1300 ms sleep yields about 1.3 s of sound.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(size * 1000L / 88200);
                // Writes 16-bit little-endian samples, low byte first; the i + 1 < size check
                // leaves a trailing odd byte untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    // A sine of amplitude 8000 stays well inside the short range of -32768 to
                    // 32767.
                    short sample = (short) (8000 * Math.sin(i / 20.0));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // Always reports the whole request filled, so the recorder never sees a short
                // read.
                return size;
            }
        });
        // The encoder copies each input buffer straight to the output, using 2048-byte buffers, so
        // the recording's size follows the captured bytes.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        // Every source plays for 1500 ms, which the playback tests' idle(2000) outlasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    @Test
    public void voiceIsUploadedAndReachesTheOtherMember() throws Exception {
        // Records, sends, then checks the sent file against what Bob can download, and that a
        // short recording is refused.
        MessageActivity activity = open();
        activity.recordButton.performClick();
        // A tap on record switches straight to RecordingState.
        assertTrue(activity.getCurrentState() instanceof RecordingState);
        // Real time, because the recorder captures on its own thread; 1300 ms gives a duration
        // above the 1000 ms asserted below.
        sleep(1300);
        activity.sendButton.performClick();
        // The progress bar shows at once on send; after the upload and 1500 ms of looper time for
        // it to fade, its alpha is 0.
        assertEquals(1f, activity.sendingProgressBar.getAlpha(), 0f);
        // isSent turns true only once the upload is done, so this waits for the round trip to the
        // server.
        await(() -> messages().size() == 1 && messages().get(0).isSent());
        idle(1500);
        assertEquals(0f, activity.sendingProgressBar.getAlpha(), 0f);
        assertTrue(activity.getCurrentState() instanceof NormalState);

        AudioMessage sent = (AudioMessage) messages().get(0);
        assertTrue(sent.getDuration() > 1000);
        assertTrue(holder(activity, 0).messageBubbleCell instanceof MyAudioBubbleCell);
        JSONObject arrived = lastArrived();
        assertEquals("audio", arrived.getString("type"));
        assertEquals(sent.getId(), arrived.getString("id"));
        // Same byte count locally and from the audio_url shows the whole file was uploaded.
        assertEquals(new File(sent.getLocalAudioPath()).length(), download(arrived.getString("audio_url")).length);

        // Below the minimum length nothing is sent.
        activity.recordButton.performClick();
        // 300 ms is under the minimum length, so the send yields the too_short_recording toast and
        // the count stays at 1.
        sleep(300);
        activity.sendButton.performClick();
        idle(500);
        assertEquals(activity.getString(R.string.too_short_recording), ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages().size());
    }

    @Test
    public void photoFromCameraWithVoiceAndFromGallery() throws Exception {
        MessageActivity activity = open();
        // As a new user sees it: the photo lesson, whose tap opens the front camera at once.
        assertEquals(activity.getString(R.string.tutorial_message_photo_desc_selfie), lesson(activity));
        // This tap both ends the lesson and opens the front camera, id 1 by the camera setup.
        activity.photoButton.performClick();
        assertNull(lesson(activity));
        // preview idles 100 ms per call, so each poll gives the camera fragment time to appear.
        await(() -> preview(activity) != null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.switchCameraButton.performClick();
        // After switching, waits for a preview again and for the back camera (id 0) to be the last
        // one opened.
        await(() -> preview(activity) != null && ShadowCamera.getLastOpenedCameraId() == 0);
        // The preview's surface comes up, then the shutter.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview(activity)).getFakeSurfaceHolder();
        // Iterates a copy, so callbacks added or removed inside surfaceCreated do not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // With the surface up this tap takes the picture; the button reaches RECORD once the photo
        // is captured.
        activity.photoButton.performClick();
        await(() -> activity.photoButton.getState() == PhotoButton.State.RECORD);
        // Then the attach-voice lesson, which the next tap ends before recording.
        assertEquals(activity.getString(R.string.tutorial_attach_audio), lesson(activity));
        // The next tap ends the attach-voice lesson and starts recording at once.
        activity.photoButton.performClick();
        assertNull(lesson(activity));
        assertEquals(PhotoButton.State.RECORDING, activity.photoButton.getState());
        // Real time for the recorder thread, as in the voice test.
        sleep(1300);
        activity.sendButton.performClick();
        await(() -> messages().size() == 1 && messages().get(0).isSent());
        PhotoMessage photo = (PhotoMessage) messages().get(0);
        assertTrue(photo.hasAudio());
        AudioBubbleCell cell = (AudioBubbleCell) holder(activity, 0).messageBubbleCell;
        assertTrue(cell instanceof MyAudioBubbleCell);
        assertEquals(View.VISIBLE, cell.photoImageView.getVisibility());
        JSONObject arrived = lastArrived();
        assertEquals("photo", arrived.getString("type"));
        // The photo goes up as a .jpg and its voice as an .mp4.
        assertTrue(arrived.getString("photo_url").endsWith(".jpg") && arrived.getString("audio_url").endsWith(".mp4"));

        // From the gallery, sent without voice; no lesson again.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // jpeg writes a real image, so this pick decodes.
        Gallery.path = jpeg(new File(activity.getCacheDir(), "beach.jpg")).getPath();
        // Waits for the screen to be back in NormalState after the first send, so this tap starts
        // a new photo flow.
        await(() -> activity.getCurrentState() instanceof NormalState);
        activity.photoButton.performClick();
        // The provider ignores the item number; each pick uses its own number so each result
        // carries a different URI.
        pickFromGallery(activity, 1);
        assertEquals(PhotoButton.State.RECORD, activity.photoButton.getState());
        assertNull(lesson(activity));
        activity.sendButton.performClick();
        await(() -> messages().size() == 2 && messages().get(1).isSent());
        assertFalse(messages().get(1).hasAudio());
        assertEquals("photo", lastArrived().getString("type"));
        // Without voice the arrived photo message has no audio_url field at all.
        assertFalse(lastArrived().has("audio_url"));

        // A picked item the gallery has no row for is refused, and another source may be chosen.
        Gallery.path = null;
        await(() -> activity.getCurrentState() instanceof NormalState);
        activity.photoButton.performClick();
        pickFromGallery(activity, 2);
        assertEquals(activity.getString(R.string.cannot_save_image), ShadowToast.getTextOfLatestToast());
        // The button stays on choosing a source, so the user can pick from the camera or gallery
        // again.
        assertEquals(PhotoButton.State.SELECTING_PHOTO_SOURCE, activity.photoButton.getState());

        // A picked file that does not decode (as on a device) is not sent.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Gallery.path = Files.write(new File(activity.getCacheDir(), "broken.jpg").toPath(), new byte[] {1, 2}).toString();
        pickFromGallery(activity, 3);
        activity.sendButton.performClick();
        // Still two messages: the broken pick produced no send.
        assertEquals(2, messages().size());
    }

    @Test
    public void textIsSentAndOpensInFull() throws Exception {
        MessageActivity activity = open();
        // Typing alone moves the screen into TextState; the spaces around the text check that it
        // is trimmed before sending.
        activity.getTextInputEditText().setText("  See you at the station at nine  ");
        assertTrue(activity.getCurrentState() instanceof TextState);
        activity.getSendTextButton().performClick();
        // The input is emptied as soon as send is tapped, before the upload completes.
        assertEquals("", activity.getTextInputEditText().getText().toString());
        await(() -> messages().size() == 1 && messages().get(0).isSent());
        assertEquals("See you at the station at nine", lastArrived().getJSONObject("metadata").getString("text"));

        MyTextBubbleCell cell = (MyTextBubbleCell) holder(activity, 0).messageBubbleCell;
        assertEquals("See you at the station at nine", cell.messageTextView.getText().toString());
        // A tap on the bubble opens the TextDetailFragment, found by its tag after the transaction
        // runs.
        cell.textLayout.performClick();
        idle(500);
        TextDetailFragment detail = (TextDetailFragment) activity.getSupportFragmentManager().findFragmentByTag(TextDetailFragment.TAG);
        assertEquals("See you at the station at nine",
                ((TextView) detail.getView().findViewById(R.id.content_text_view)).getText().toString());
        // Back closes the detail and returns to NormalState.
        activity.onBackPressed();
        idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TextDetailFragment.TAG));
        assertTrue(activity.getCurrentState() instanceof NormalState);

        // A send the device fails to store says so and takes the progress bar away again.
        MessageManager stored = activity.messageManager;
        // A manager built with null dependencies whose sendTextMessage throws an AppError wrapping
        // an IOException, as a failed store would.
        activity.messageManager = new MessageManager(null, null, null, null, null, null) {
            @Override
            public TextMessage sendTextMessage(String text, Room to) throws AppError {
                throw new AppError(new IOException("disk full"));
            }
        };
        activity.getTextInputEditText().setText("Lost");
        activity.getSendTextButton().performClick();
        // The failure is reported during the click, since the toast is checked only after the real
        // manager is back.
        activity.messageManager = stored;
        assertEquals(activity.getString(R.string.send_message_failed), ShadowToast.getTextOfLatestToast());
        // 1500 ms of looper time lets the progress bar fade out after the failure.
        idle(1500);
        assertEquals(0f, activity.sendingProgressBar.getAlpha(), 0f);
    }

    @Test
    public void soundStickerIsPreviewedAndSent() throws Exception {
        MessageActivity activity = open();
        activity.recordButton.performClick();
        // The recording panel's effects row holds three sticker buttons.
        LinearLayout row = activity.recordingPanel.findViewById(R.id.effect_content_linear_layout);
        assertEquals(3, row.getChildCount());
        ImageButton sticker = (ImageButton) row.getChildAt(0);
        // Icons arrive through Picasso, which delivers on a timer that await's looper steps let
        // run.
        await(() -> sticker.getDrawable() != null);

        // A tap on one whose icon has not come plays its sound all the same.
        ImageButton bare = (ImageButton) row.getChildAt(1);
        // Cancels the pending load and clears the drawable, giving a button whose icon has not
        // come.
        Picasso.with(activity).cancelRequest(bare);
        bare.setImageDrawable(null);
        // The count before the tap, so the player the tap creates sits at this index.
        int players = Player.created.size();
        // Down and up at the same y = 10 make a tap.
        touch(bare, MotionEvent.ACTION_DOWN, 10);
        touch(bare, MotionEvent.ACTION_UP, 10);
        idle(1000);
        assertTrue(Player.created.size() > players && Player.created.get(players).isReallyPlaying());

        // A tap plays its sound.
        touch(sticker, MotionEvent.ACTION_DOWN, 10);
        touch(sticker, MotionEvent.ACTION_UP, 10);
        idle(1000);
        // The newest player is the one the last tap created.
        Player played = Player.created.get(Player.created.size() - 1);
        assertTrue(played.getSourceUri().getPath().endsWith(".wav"));
        assertTrue(played.isReallyPlaying());

        // A swipe up sends it.
        touch(sticker, MotionEvent.ACTION_DOWN, 200);
        touch(sticker, MotionEvent.ACTION_MOVE, 0);
        idle(1000);
        assertTrue(activity.getCurrentState() instanceof NormalState);
        await(() -> messages().size() == 1 && messages().get(0).isSent());
        assertTrue(holder(activity, 0).messageBubbleCell instanceof MyStickerBubbleCell);
        JSONObject arrived = lastArrived();
        assertEquals("sticker", arrived.getString("type"));
        // The arrived metadata names the first sticker, the one at child 0.
        assertEquals(service.getStickerManager().getStickers().get(0).getId(),
                arrived.getJSONObject("metadata").getString("sticker_id"));
    }

    @Test
    public void receivedMessagesAreDownloadedAndPlayedFast() throws Exception {
        // The bytes are not real audio; the player shadow gives every source 1500 ms, so the
        // content matters only for the cache comparison.
        byte[] voice = "bob's voice".getBytes(StandardCharsets.UTF_8);
        bob.sayByVoice(roomId, voice);
        // A photo with a 1500 ms duration in its metadata, carrying the same voice bytes and a
        // JPEG.
        bob.sayWithFiles(roomId, "photo", new JSONObject().put("duration", 1500), voice,
                Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg")).toPath()));
        await(() -> messages().size() == 2);
        AudioMessage audio = (AudioMessage) messages().get(0);
        // A received voice is cached under its message id with .m4a in the provider's audio
        // folder.
        File cached = new File(service.getProvider().getAudioFilePath(), audio.getId() + ".m4a");
        await(cached::exists);
        assertEquals("bob's voice", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        // Fast playback is set before opening, and sync writes it, so playback below runs at 1.5.
        preferences().put(SharedPreferences.PREF_FAST_PLAYBACK, true);
        preferences().sync();

        MessageActivity activity = open();
        MessageRecyclerAdapter.ViewHolder row = holder(activity, 0);
        assertTrue(row.messageBubbleCell instanceof MemberAudioBubbleCell);
        row.itemView.findViewById(R.id.audio_layout).performClick();
        assertTrue(activity.getCurrentState() instanceof PlaybackState);
        // played also accepts a voice that has already ended and been released.
        await(() -> !Player.created.isEmpty() && played(Player.created.get(0)));
        assertEquals(cached.getPath(), Player.created.get(0).getSourceUri().getPath());
        assertEquals(1.5f, Player.created.get(0).speed, 0f);
        assertTrue(service.getMessageManager().getMessage(audio.getId()).isRead());
        // 2000 ms outlasts the 1500 ms media, so playback ends and the screen returns to
        // NormalState.
        idle(2000);
        assertTrue(activity.getCurrentState() instanceof NormalState);
        // The ended voice's player is let go; the player's controls then do nothing.
        await(() -> Player.created.get(0).getState() == ShadowMediaPlayer.State.END);
        activity.audioPlayer.resume();
        activity.audioPlayer.seekTo(0);
        activity.audioPlayer.setVolume(1f);
        // With no player the duration reads -1.
        assertEquals(-1, activity.audioPlayer.getDuration());

        // The photo opens in the pager; its voice plays once the photo is loaded, and pauses.
        holder(activity, 1).itemView.findViewById(R.id.audio_layout).performClick();
        await(() -> Player.created.size() == 2 && Player.created.get(1).isReallyPlaying());
        PhotoDetailFragment pager = (PhotoDetailFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG);
        assertTrue(service.getMessageManager().getMessage(messages().get(1).getId()).isRead());
        // One tap pauses; the second resumes, and 100 ms of looper time lets the resume run.
        pager.getView().findViewById(R.id.play_button).performClick();
        assertFalse(Player.created.get(1).isReallyPlaying());
        pager.getView().findViewById(R.id.play_button).performClick();
        idle(100);
        assertTrue(Player.created.get(1).isReallyPlaying());
        activity.onBackPressed();
        idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));
    }

    /** A recording that cannot be prepared (its folder is missing) starts no progress reports. */
    @Test
    public void aRecordingThatCannotStartReportsNoProgress() {
        // The 60000 is passed as given.
        AudioRecorderImpl recorder = new AudioRecorderImpl(RuntimeEnvironment.getApplication(), 60000);
        List<Float> reported = new CopyOnWriteArrayList<>();
        recorder.setOnProgressUpdateHandler(reported::add);
        // The none folder does not exist under the cache, so the recorder cannot prepare its file.
        recorder.start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none/voice.mp4").getPath());
        // Real time in which a running recorder thread would have reported progress.
        sleep(300);
        assertEquals(List.of(), reported);
        assertEquals(AudioRecorderState.Initial, recorder.getState());
    }

    @Test
    public void unreadMessagesShowTheirTimeAndRaisingPlaysTheVoicePastASilentPhoto() throws Exception {
        bob.say(roomId, "hi");
        bob.say(roomId, "there");
        await(() -> messages().size() == 2);
        // With all messages read, the screen opens at the newest, position 1 of two.
        service.getMessageManager().markAllMessagesRead(roomId);
        // A read room opens at its newest message.
        assertEquals(1, open().getRecyclerView().getMessagePosition());
        // No voice bytes, so this photo is silent.
        bob.sayWithFiles(roomId, "photo", new JSONObject(), null,
                Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg")).toPath()));
        bob.sayByVoice(roomId, "bob's voice".getBytes(StandardCharsets.UTF_8));
        await(() -> messages().size() == 4);

        // Else at the oldest unread message; raising the phone passes over the silent photo and
        // plays the voice, which the list then shows.
        MessageActivity activity = open();
        // Position 2 is the silent photo, the oldest unread message.
        assertEquals(2, activity.getRecyclerView().getMessagePosition());
        // True reports the phone raised to the ear.
        activity.onSensorChanged(true);
        assertTrue(activity.getCurrentState() instanceof PlaybackState);
        idle(100);
        // Position 3 is the voice: the photo was passed over and the list scrolled to what plays.
        assertEquals(3, activity.getRecyclerView().getMessagePosition());
        // No row shows the sending text in its time field, so each one shows a time.
        for (int i = 0; i < 4; i++) {
            assertFalse(activity.getString(R.string.sending_message)
                    .equals(holder(activity, i).messageBubbleCell.messageTimeTextView.getText().toString()));
        }
    }

    @Test
    public void aMessageArrivingWhileAnOlderOneIsViewedIsListedWithoutScrolling() throws Exception {
        bob.say(roomId, "hi");
        bob.say(roomId, "there");
        await(() -> messages().size() == 2);
        service.getMessageManager().markAllMessagesRead(roomId);
        MessageActivity activity = open();
        // holder scrolls to row 1, the oldest message, so an older message is on view when the new
        // one comes.
        holder(activity, 0);
        assertEquals(0, activity.getRecyclerView().getMessagePosition());
        bob.say(roomId, "news");
        // Five adapter rows for three messages: the adapter holds rows besides messages, as
        // holder's index + 1 offset also shows.
        await(() -> activity.getRecyclerView().getAdapter().getItemCount() == 5);
        assertEquals(0, activity.getRecyclerView().getMessagePosition());
    }

    @Test
    public void lessonsShowOnceEach() throws Exception {
        // The photo lessons are seen in the photo test; here the tweaks pick the other ones.
        // The activity declares its tweaks as its class loads, and a tweak set before that is lost.
        Class.forName(MessageActivity.class.getName());
        Tweaks tweaks = tweaks();
        tweaks.set("PictureTalk over Record", false);
        tweaks.set("skip InvitedUserLesson", true);
        // The tweaks live in a static shared object, so finally restores them for later tests.
        try {
            // A read room: the record lesson, which the first tap ends before recording.
            MessageActivity activity = open();
            assertEquals(activity.getString(R.string.tutorial_message_record_desc), lesson(activity));
            activity.recordButton.performClick();
            assertNull(lesson(activity));
            assertTrue(activity.getCurrentState() instanceof RecordingState);
            sleep(1300);
            // After a send: raise to listen; after the next send, with that one done, the sound
            // stickers.
            activity.sendButton.performClick();
            // 100 ms lets the raise-to-listen lesson appear after the send.
            idle(100);
            assertEquals(activity.getString(R.string.tutorial_message_play_desc), lesson(activity));
            // The lesson's confirm button ends it.
            activity.mainLayout.findViewById(R.id.lesson_confirm_button).performClick();
            assertNull(lesson(activity));
            activity.recordButton.performClick();
            sleep(1300);
            activity.sendButton.performClick();
            await(() -> activity.getString(R.string.tutorial_message_sound_sticker_desc).equals(lesson(activity)));
            activity.recordButton.performClick();
            assertNull(lesson(activity));
            // Cancelling the recording; a new screen then shows no lesson, as each lesson was
            // already seen.
            activity.cancelButton.performClick();
            assertNull(lesson(open()));

            // An unread message, once the home screen's invited-user lesson is done: the tap lesson.
            new InvitedUserLesson(preferences(), activity).finish();
            // Every screen opened so far is taken down, so only the next one opened runs.
            for (ActivityController<MessageActivity> screen : screens) {
                screen.pause().stop().destroy();
            }
            bob.say(roomId, "hi");
            await(() -> messages().size() == 3);
            MessageActivity unread = open();
            assertEquals(activity.getString(R.string.tutorial_message_click_message_desc), lesson(unread));
            // Any touch on the list ends the tap lesson.
            touch(unread.getRecyclerView(), MotionEvent.ACTION_DOWN, 10);
            assertNull(lesson(unread));
            assertNull(lesson(open()));
        } finally {
            tweaks.set("PictureTalk over Record", true);
            tweaks.set("skip InvitedUserLesson", false);
        }
    }

    // ------------------------------------------------------------------------------------ helpers

    /**
     * Started: playing, or played to its end and let go already (each frame of an animation on
     * screen moves the host's clock on, so on a busy machine the voice may end before the check).
     */
    static boolean played(ShadowMediaPlayer player) {
        // getCurrentPositionRaw above 0 covers a voice that played and was released before the
        // check.
        return player.isReallyPlaying() || player.getCurrentPositionRaw() > 0;
    }

    /** The room as the recent list opens it. */
    private MessageActivity open() {
        // The room_id extra is all the screen is given, as from the recent list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("room_id", roomId);
        // setup runs the activity through create, start, resume and visible.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        screens.add(controller);
        MessageActivity activity = controller.get();
        // Waits until the list has its adapter, then lets 100 ms of posted layout run.
        await(() -> activity.getRecyclerView().getAdapter() != null);
        idle(100);
        return activity;
    }

    private List<Message> messages() {
        return service.getMessageManager().getMessages(roomId);
    }

    private SharedPreferences preferences() {
        // The preferences instance the application's injector provides.
        return ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(SharedPreferences.class);
    }

    /** The texts of the lessons shown over the screen, or null. */
    private static String lesson(MessageActivity activity) {
        // Lessons are LessonOverlay children of the main layout; each one's description is
        // collected.
        ViewGroup main = (ViewGroup) activity.mainLayout;
        String texts = null;
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof LessonOverlay) {
                String text = ((TextView) main.getChildAt(i).findViewById(R.id.lesson_desc_text_view)).getText().toString();
                // Several overlays join with " | ", so an equality check against one lesson fails
                // if two are shown.
                texts = texts == null ? text : texts + " | " + text;
            }
        }
        return texts;
    }

    /** TestServer.await, with the clock moving on while it waits (Picasso delivers on a timer). */
    private static void await(BooleanSupplier condition) {
        // Each poll moves the looper 20 ms before checking, so waiting code sees posted work and
        // timers run.
        TestServer.await(() -> {
            idle(20);
            return condition.getAsBoolean();
        });
    }

    /** Chooses the camera roll and answers its pick with the gallery's item. */
    private static void pickFromGallery(MessageActivity activity, int item) {
        activity.recordingPanel.findViewById(R.id.selected_camera_roll_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + item)));
    }

    private static SurfaceView preview(MessageActivity activity) {
        idle(100);
        // The camera fragment sits in the framework fragment manager, not the support one.
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.camera_preview_container);
        // Null until the camera fragment exists.
        return fragment instanceof CustomCameraFragment ? (SurfaceView) fragment.getView() : null;
    }

    private static MessageRecyclerAdapter.ViewHolder holder(MessageActivity activity, int index) {
        RecyclerView list = activity.getRecyclerView();
        // Message i sits at adapter row i + 1; scrolling and idling lay the row out, since an
        // unlaid row has no view holder.
        list.scrollToPosition(index + 1);
        idle(100);
        return (MessageRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(index + 1);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, x is fixed at 10 and no meta keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the shared pool after dispatch.
        event.recycle();
    }

    public static Tweaks tweaks() throws Exception {
        // Reads the private static field holding Mixpanel's shared tweaks by reflection.
        Field field = MixpanelAPI.class.getDeclaredField("sSharedTweaks");
        field.setAccessible(true);
        return (Tweaks) field.get(null);
    }

    private static File jpeg(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 bitmap compressed as JPEG at quality 90 gives a small file that
            // decodes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock by ms, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted wait becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** The last message that reached Bob, as his GET /events answers. */
    private JSONObject lastArrived() throws Exception {
        // Bob's events in arrival order; the last one is the newest.
        List<JSONObject> arrived = bob.arrived();
        if (arrived.isEmpty()) {
            throw new AssertionError("no message reached Bob");
        }
        return arrived.get(arrived.size() - 1);
    }

    private static byte[] download(String url) throws Exception {
        // Fetches the whole body of a URL, here the uploaded audio.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

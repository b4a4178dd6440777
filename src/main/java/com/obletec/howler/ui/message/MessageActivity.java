/*
 * Runs the screen for one chat room. It loads the room named by the ROOM_ID intent extra, shows
 * its messages in a horizontal list, and sends audio, photo, text and sticker messages. Most user
 * input, sensor, audio-focus, back-press and activity-result events are forwarded to currentState,
 * an ActivityState, and goToState swaps states through an asynchronous leave-then-enter handshake.
 * Manager callbacks for arriving, updated and sent messages trigger refreshMessages, which reloads
 * the list off the UI thread and rebinds the adapter. Throughout, adapter rows are treated as list
 * index plus one.
 */
package com.obletec.howler.ui.message;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.provider.AudioRecorderProvider;
import com.obletec.howler.receiver.HeadsetPlugReceiver;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.lesson.ClickMessageLesson;
import com.obletec.howler.ui.lesson.MessageLesson;
import com.obletec.howler.ui.lesson.PhotoMessageLesson;
import com.obletec.howler.ui.lesson.RaiseGestureLesson;
import com.obletec.howler.ui.lesson.RecordMessageLesson;
import com.obletec.howler.ui.lesson.SoundStickerLesson;
import com.obletec.howler.ui.room.RoomDetailActivity;
import com.obletec.howler.ui.widget.CustomRecyclerView;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.ui.widget.ProximityListener;
import com.obletec.howler.ui.widget.RecordButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.TipMaskView;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;

/**
 * The activity is itself the listener for rooms, messages, audio focus, layout and proximity. Each
 * add call made on roomManager and messageManager in onCreate has a matching remove call in
 * onDestroy on the same instance, and any new listener should keep that pairing.
 */
public class MessageActivity extends BaseActivity implements
        AudioManager.OnAudioFocusChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        MessageManager.MessageArriveEventListener,
        MessageManager.MessageUpdateListener,
        MessageManager.OnMessageSentHandler,
        RoomManager.RoomDeleteListener,
        RoomManager.RoomUpdateListener,
        ProximityListener.SensorEventListener {
    /**
     * Pixels the record button sits below its resting place while hidden. It is also the offset
     * setRecordingVoiceViewVisibility slides the button from and to.
     */
    public static final int INIT_VOICE_VIEW_TRANSLATION_Y = 300;

    /**
     * Callback that refreshMessages runs on the UI thread after the new list is already in the
     * adapter, so a scroll done inside it sees the updated size.
     */
    interface RefreshHandler {
        void onRefreshCompleted();
    }

    private static final String TAG = "MessageActivity";
    /**
     * REQUEST_ROOM_INFO tags the room detail launch. onActivityResult finishes this screen only
     * when that request comes back with RESULT_EXIT.
     */
    public static final int REQUEST_ROOM_INFO = 4332;
    public static final int RESULT_EXIT = 1111;

    /**
     * Intent extra key for the room id. initDataFromIntent reads it on create and again on every
     * new intent.
     */
    public static final String ROOM_ID = "room_id";
    private Room room;

    @Inject
    MessageManager messageManager;
    @Inject
    StickerManager stickerManager;
    @Inject
    Me me;
    @Inject
    RoomManager roomManager;
    @Inject
    FileUtils fileUtils;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    SystemServiceProvider systemServiceProvider;
    @Inject
    AudioManager audioManager;
    @Inject
    AudioPlayer audioPlayer;
    @Inject
    AudioRecorderProvider audioRecorderProvider;
    @Inject
    SoundMedia soundMedia;
    @Inject
    RemoteAudioPlayer remoteAudioPlayer;
    @Inject
    RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;

    @InjectView(R.id.recycler_view)
    CustomRecyclerView recyclerView;
    @InjectView(R.id.name_text_view)
    TextView nameTextView;
    @InjectView(R.id.avatar_image_view)
    RoundedImageView avatarImageView;
    @InjectView(R.id.main_layout)
    View mainLayout;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.camera_preview_container)
    View cameraPreviewContainer;
    @InjectView(R.id.switch_camera_button)
    ImageButton switchCameraButton;
    @InjectView(R.id.picture_picker_view)
    PhotoButton photoButton;
    @InjectView(R.id.recording_voice_view)
    RecordButton recordButton;
    @InjectView(R.id.cancel_button)
    Button cancelButton;
    @InjectView(R.id.send_button)
    Button sendButton;
    @InjectView(R.id.recording_panel)
    RecordingPanel recordingPanel;
    @InjectView(R.id.sending_progress_bar)
    ProgressBar sendingProgressBar;
    @InjectView(R.id.mask_view)
    TipMaskView tipMaskView;
    @InjectView(R.id.text_input_edit_text)
    EditText textInputEditText;
    @InjectView(R.id.send_text_button)
    ImageButton sendTextButton;

    /**
     * True from the start of a transition in goToState until the new state's enter callback runs.
     * While it is set, further goToState calls are dropped, not queued.
     */
    private boolean isGoingToState = false;
    /**
     * Receives the forwarded events. It changes only inside the enter callback, so during a
     * transition events still reach the state being left.
     */
    private ActivityState currentState;
    /**
     * Replaced as a whole by setupMessages and refreshMessages rather than edited in place. The
     * adapter is handed each new list.
     */
    private List<Message> messages = new ArrayList<>();
    private MessageRecyclerAdapter messageRecyclerAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Number of sends in flight. showSendingProgress and hideSendingProgress must be called in
     * pairs so the count returns to zero and the bar fades out.
     */
    private int sendingMessageCount;
    private ProximityListener proximityListener;
    private PhotoDetailFragment photoDetailFragment;
    private TextDetailFragment textDetailFragment;
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Last list index handleMessageAvatarAndName ran for. It starts at -1, so the first scroll to
     * index 0 or beyond counts as forward.
     */
    private int prevPosition = -1;
    private SoundStickerLesson soundStickerLesson;
    private RaiseGestureLesson raiseGestureLesson;
    private ClickMessageLesson clickMessageLesson;
    private MessageLesson messageLesson;

    /**
     * Mixpanel tweaks read at run time. The first picks the photo lesson over the record lesson,
     * the second is passed to the photo lesson, and the third is public for other classes.
     */
    private static final Tweak<Boolean> pictureTalkOverRecord = MixpanelAPI.booleanTweak("PictureTalk over Record", true);
    private static final Tweak<Boolean> pictureTalkSelfie = MixpanelAPI.booleanTweak("pictureTalk selfie", true);
    public static final Tweak<Boolean> skipInvitedUserLessonTweak = MixpanelAPI.booleanTweak("skip InvitedUserLesson", false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendingMessageCount = 0;

        setContentView(R.layout.activity_message);
        setSupportActionBar(toolbar);
        // The toolbar must already be the action bar, because initDataFromIntent sets its title.
        // That call also assigns room, which setupMessages and the listeners below read.
        initDataFromIntent(getIntent());
        invalidateOptionsMenu();

        // The recording panel and the send and cancel buttons start hidden.
        recordingPanel.setVisibility(View.GONE);
        recordingPanel.setStickerFolderPath(systemServiceProvider.getStickerFilePath());
        sendButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        // The state must exist before any listener below can fire, because every lambda
        // dereferences currentState.
        setUpState();
        // The button is pushed down by INIT_VOICE_VIEW_TRANSLATION_Y first. Then
        // setRecordingVoiceViewVisibility(true, false) takes its non-animated branch, which sets
        // translationY back to 0.
        recordButton.setTranslationY(INIT_VOICE_VIEW_TRANSLATION_Y);

        cancelButton.setOnClickListener(view -> currentState.onCancelButtonClick());

        // The state handles the send first. The raise gesture lesson is then checked on the next
        // layout pass.
        sendButton.setOnClickListener(view ->{
            currentState.onSendButtonClick();
            showRaiseGestureLessonIfNeed();
        });

        switchCameraButton.setOnClickListener(view -> currentState.onSwitchCameraButtonClick());

        setRecordingVoiceViewVisibility(true, false);
        setupMessages();

        photoButton.setOnPhotoButtonClickedListener(button -> currentState.onPhotoButtonClicked(button));
        proximityListener = new ProximityListener(this, this);
        sendingProgressBar.setAlpha(0f);
        sendingProgressBar.setProgress(0);

        recordButton.setOnClickListener(v -> currentState.recordButtonTouched());

        // Paired with the removals in onDestroy.
        roomManager.addRoomUpdateListener(this);
        roomManager.addRoomDeleteListener(this);
        messageManager.addOnMessageSentHandler(this);
        messageManager.addMessageArriveEventListener(this);
        messageManager.addMessageUpdateListener(this);

        tipMaskView = (TipMaskView) findViewById(R.id.mask_view);
        tipMaskView.setRecyclerView(recyclerView);

        soundStickerLesson = new SoundStickerLesson(sharedPreferences, this);
        raiseGestureLesson = new RaiseGestureLesson(sharedPreferences, this);

        // Unregistered only in onDestroy, so the receiver stays registered for the whole activity,
        // not just while it is resumed.
        registerHeadsetPlugReceiver();

        textInputEditText.setOnClickListener(v -> currentState.onTextInputClick());
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke. goToState ignores the call once currentState is a
                // TextState, so only the first change switches states.
                goToTextState();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendTextButton.setOnClickListener(v -> currentState.onSendTextButtonClick());

    }

    /**
     * Reuses this activity for another room. The room and title are reloaded, the list is
     * refreshed in place, and the pinned avatar is hidden until scrolling sets it again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initDataFromIntent(intent);
        refreshMessages(null);
        avatarImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the screen only when the deleted room is the one shown; isMe does not affect this.
     */
    @Override
    public void onRoomDelete(Room deletedRoom, boolean isMe) {
        if (deletedRoom.getId().equals(room.getId())) {
            finish();
        }
    }

    /**
     * Keeps the cached room current, so later sends and the toolbar title use the updated object.
     */
    @Override
    public void onRoomUpdate(Room newRoom) {
        if (room.getId().equals(newRoom.getId())) {
            room = newRoom;
            getSupportActionBar().setTitle(roomManager.getDisplayName(room));
        }
    }

    /**
     * The first state is entered directly with a no-op callback. goToState cannot be used here,
     * because it reads currentState, which is still null.
     */
    private void setUpState() {
        currentState = new NormalState(this);
        currentState.onEnterState((v) -> {});
    }

    /**
     * Puts both buttons at their laid-out positions, side by side.
     */
    public void showRecordAndPhotoButton() {
        photoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        photoButton.setTranslationX(0f);
        recordButton.setTranslationX(0f);
    }

    /**
     * Hides the photo button and shifts the record button right by half its width, using integer
     * division. For a width of 121 px the shift is 60 px.
     */
    public void showRecordButtonOnlyInCenter() {
        photoButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        photoButton.setTranslationX(0f);
        recordButton.setTranslationX(recordButton.getWidth() / 2);
    }

    /**
     * Mirror of showRecordButtonOnlyInCenter. The photo button moves left by half its width, for
     * example -60 px at a width of 120.
     */
    public void showPhotoButtonOnlyInCenter() {
        photoButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        recordButton.setTranslationX(0f);
        photoButton.setTranslationX(-photoButton.getWidth() / 2);
    }

    /**
     * After super.onDestroy, the state is left with a no-op callback without checking
     * isGoingToState, and then every registration made in onCreate is undone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentState.onLeaveState((v) -> {});
        roomManager.removeRoomUpdateListener(this);
        roomManager.removeRoomDeleteListener(this);
        messageManager.removeOnMessageSentHandler(this);
        messageManager.removeMessageArriveEventListener(this);
        messageManager.removeMessageUpdateListener(this);
        unregisterReceiver(headsetPlugReceiver);
    }

    /**
     * Decides, for two neighbouring messages, whether each row shows its own avatar and name or
     * whether the pinned avatarImageView and nameTextView stand in for both. Positions are list
     * indices; the rows are looked up at index plus one. A sticker or text message on either side
     * keeps both row headers. A MY layout for the first hides only the first. Two other-user
     * messages from the same sender hide both and show the pinned header.
     */
    private void handleMessageAvatarAndName(int position1, int position2){
        int viewPosition1 = position1 + 1;
        int viewPosition2 = position2 + 1;

        // If either row is not laid out, nothing changes here, but the caller still advances
        // prevPosition.
        if (linearLayoutManager.findViewByPosition(viewPosition1) == null || linearLayoutManager.findViewByPosition(viewPosition2) == null) return;
        // These locals shadow the fields of the same name. The code writes this.avatarImageView
        // and this.nameTextView when it means the pinned views.
        View avatarImageView = linearLayoutManager.findViewByPosition(viewPosition1).findViewById(R.id.avatar_image_view);
        View nextAvatarImageView = linearLayoutManager.findViewByPosition(viewPosition2).findViewById(R.id.avatar_image_view);
        View nameTextView = linearLayoutManager.findViewByPosition(viewPosition1).findViewById(R.id.name_text_view);
        View nextNameTextView = linearLayoutManager.findViewByPosition(viewPosition2).findViewById(R.id.name_text_view);

        // Both indices must be inside the list before messages.get is called.
        if (position1 < messages.size() && position2 < messages.size()) {
            Message message = messages.get(position1);
            Message nextMessage = messages.get(position2);

            // Only the first message's layout type is consulted.
            MessageRecyclerAdapter.LayoutType layoutType = messageRecyclerAdapter.fetchLayoutType(position1);
            int visibility1;
            int visibility2;
            int proxyVisibility;

            if (message instanceof StickerMessage || nextMessage instanceof StickerMessage) {
                visibility1 = View.VISIBLE;
                visibility2 = View.VISIBLE;
                proxyVisibility = View.INVISIBLE;
            } else if (message instanceof TextMessage || nextMessage instanceof TextMessage) {
                visibility1 = View.VISIBLE;
                visibility2 = View.VISIBLE;
                proxyVisibility = View.INVISIBLE;
            } else if (layoutType == MessageRecyclerAdapter.LayoutType.MY) {
                visibility1 = View.INVISIBLE;
                visibility2 = View.VISIBLE;
                proxyVisibility = View.INVISIBLE;
            } else {
                // The same sender on consecutive messages that are neither sticker nor text hides
                // both row headers. The pinned header then shows that sender's name and small
                // avatar once, instead of two row headers.
                if (message.getSenderUserId().equals(nextMessage.getSenderUserId())) {
                    visibility1 = View.INVISIBLE;
                    visibility2 = View.INVISIBLE;
                    proxyVisibility = View.VISIBLE;

                    this.nameTextView.setText(message.getSenderUser().getName());

                    // Picasso rejects an empty path, so a blank small-photo URL falls back to
                    // setting the default drawable directly.
                    String smallAvatarUrl = FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL());
                    if (!TextUtils.isEmpty(smallAvatarUrl)) {
                        Picasso.with(this).load(smallAvatarUrl)
                                .fit()
                                .placeholder(R.drawable.default_photo)
                                .into(this.avatarImageView);
                    } else {
                        this.avatarImageView.setImageResource(R.drawable.default_photo);
                    }
                } else {
                    visibility1 = View.VISIBLE;
                    visibility2 = View.VISIBLE;
                    proxyVisibility = View.INVISIBLE;

                }
            }

            // Only the avatar is null-checked; the name view of the same row is set under that
            // same check.
            if (avatarImageView != null) {
                avatarImageView.setVisibility(visibility1);
                nameTextView.setVisibility(visibility1);
            }
            if (nextAvatarImageView != null) {
                nextAvatarImageView.setVisibility(visibility2);
                nextNameTextView.setVisibility(visibility2);
            }

            this.avatarImageView.setVisibility(proxyVisibility);
            this.nameTextView.setVisibility(proxyVisibility);
        }
    }

    /**
     * Configures the horizontal list and its scroll handling, then loads the room's messages and
     * builds the adapter on a background thread. The adapter is attached and the list scrolled
     * only back on the UI thread. refreshMessages and notifyMessageUpdate read
     * messageRecyclerAdapter, which is assigned in that background step.
     */
    private void setupMessages() {
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Shifts the list horizontally by one message width from its laid-out position.
        recyclerView.offsetLeftAndRight(getResources().getDimensionPixelSize(R.dimen.message_width));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a user drag is reported to the state, not settling or
                // programmatic scrolls.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    currentState.onRecyclerViewScrolled();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The tip mask draws over the list, so it is redrawn on every scroll step.
                tipMaskView.invalidate();

                CustomRecyclerView customRecyclerView = (CustomRecyclerView)recyclerView;
                int position = customRecyclerView.getMessagePosition();

                // Direction comes from how the message index changed since the last handled
                // scroll. Going forward from 2 to 3 with 6 messages handles the pair (3, 4). Going
                // back from 3 to 2 handles (3, 2), passing the right-hand message first. An
                // unchanged index does nothing.
                if (prevPosition < position) {
                    // At the last message there is no right neighbour, so prevPosition is left
                    // unchanged.
                    if (position + 1 < messages.size()) {
                        handleMessageAvatarAndName(position, position + 1);
                        prevPosition = position;
                    }
                } else if (prevPosition > position) {
                    if (position >= 0) {
                        handleMessageAvatarAndName(position + 1, position);
                        prevPosition = position;
                    }
                }
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Both the list and the adapter are built off the UI thread. The adapter is not
                // given to the view until onPostExecute.
                messages = messageManager.getMessages(room.getId());
                messageRecyclerAdapter = new MessageRecyclerAdapter(MessageActivity.this, me, messages);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                tipMaskView.setRecycleAdapter(messageRecyclerAdapter);
                recyclerView.setAdapter(messageRecyclerAdapter);
                scrollToOldestUnreadMessage();
            }
        }.execute();
    }

    /**
     * Looks up the oldest unread message with a time of 0 and scrolls to its row, index plus one.
     * If it is not in the list, indexOf gives -1 and the scroll goes to messages.size(), the row
     * of the last message; for 5 messages that is row 5, holding index 4. Each branch then offers
     * a different lesson.
     */
    private void scrollToOldestUnreadMessage() {
        Message oldestUnreadMessage = messageManager.getOldestUnreadMessageInRoom(room.getId(), 0);
        int position = messages.indexOf(oldestUnreadMessage);
        if (position == -1) {
            linearLayoutManager.scrollToPosition(messages.size());
            showRecordMessageLessonIfNeed();
        } else {
            linearLayoutManager.scrollToPosition(position + 1);
            showClickMessageLesson();
        }
    }

    /**
     * The lesson is created once and reused. The start check waits for the next global layout
     * pass, and the listener removes itself after that pass, so each call checks once.
     */
    private void showClickMessageLesson() {
        if (clickMessageLesson == null) {
            clickMessageLesson = new ClickMessageLesson(sharedPreferences, this);
        }

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (clickMessageLesson.shouldStart() && !clickMessageLesson.isRunning()) {
                    clickMessageLesson.start();
                }
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Waits for the next layout pass and does not start while the photo or record lesson is
     * running. showRecordMessageLessonIfNeed makes the reverse check, so neither lesson starts
     * over the other.
     */
    private void showRaiseGestureLessonIfNeed() {
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (raiseGestureLesson.shouldStart() && (messageLesson == null || !messageLesson.isRunning())) {
                    raiseGestureLesson.start();
                }
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds both candidate lessons, keeps the one the pictureTalkOverRecord tweak selects in
     * messageLesson and calls finish on the other. The kept one starts at the next layout pass
     * unless the raise gesture lesson is running.
     */
    private void showRecordMessageLessonIfNeed(){
        final PhotoMessageLesson photoMessageLesson = new PhotoMessageLesson(sharedPreferences, this, pictureTalkSelfie.get());
        final RecordMessageLesson recordMessageLesson = new RecordMessageLesson(sharedPreferences, this);

        if (pictureTalkOverRecord.get()) {
            messageLesson = photoMessageLesson;
            recordMessageLesson.finish();
        } else {
            messageLesson = recordMessageLesson;
            photoMessageLesson.finish();
        }

        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (messageLesson.shouldStart() && !raiseGestureLesson.isRunning()) {
                    messageLesson.start();
                }
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Loads a fresh copy from messageManager off the UI thread; back on it, the copy replaces the
     * messages field and goes to the adapter. The sound sticker lesson is checked after each
     * refresh.
     */
    public void refreshMessages(RefreshHandler handler) {
        new AsyncTask<Void, Void, List<Message>>() {
            @Override
            protected List<Message> doInBackground(Void... voids) {
                return messageManager.getMessages(room.getId());
            }

            @Override
            protected void onPostExecute(List<Message> newMessages) {
                // The field is replaced before the adapter is told, so indexOf lookups and sizes
                // agree with what the adapter shows.
                messages = newMessages;
                messageRecyclerAdapter.setMessages(messages);
                messageRecyclerAdapter.notifyDataSetChanged();

                if (soundStickerLesson.shouldStart()) {
                    soundStickerLesson.start();
                }

                // The handler runs last, after notifyDataSetChanged, so a scroll inside it uses
                // the new size.
                if (handler != null) {
                    handler.onRefreshCompleted();
                }
            }
        }.execute();
    }

    /**
     * Rows sit one ahead of list indices, so index 3 scrolls to row 4. A message not in the list
     * is ignored.
     */
    public void scrollToMessage(Message message) {
        int position = messages.indexOf(message);
        if (position != -1) {
            recyclerView.scrollToPosition(position + 1);
        }
    }

    /**
     * Targets row size + 1, one past the last message's row (size). For 7 messages that is row 8.
     */
    public void scrollToEnd() {
        recyclerView.scrollToPosition(messages.size() + 1);
    }

    /**
     * The custom view reports a list index, not a row, so it is compared with size - 1. An empty
     * list counts as being at the end, so the first arriving message scrolls into view.
     */
    private boolean isOnLastItem() {
        return messages != null &&
                (messages.size() == 0 || recyclerView.getMessagePosition() == messages.size() - 1);
    }

    /**
     * A null intent leaves room and title untouched. Otherwise the room is fetched by its id and
     * the toolbar title is set from it.
     */
    private void initDataFromIntent(Intent intent) {
        if (intent != null) {
            String roomId = intent.getStringExtra(ROOM_ID);
            fetchCurrentRoom(roomId);
            getSupportActionBar().setTitle(roomManager.getDisplayName(room));
        }
    }

    private void fetchCurrentRoom(String roomId) {
        room = roomManager.getRoom(roomId, true);
    }

    /**
     * Audio focus, the tip mask layout listener and the proximity sensor are held only while
     * resumed, and onPause releases them in the same order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        proximityListener.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        abandonAudioFocus();
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        proximityListener.unregister();
    }

    /**
     * Asks for transient, duckable focus on the voice call stream. A granted request brings no
     * focus-change callback for the grant itself, so on success the volume keys are bound to that
     * stream and a gain is fed to onAudioFocusChange by hand. On failure only a toast is shown and
     * the state gets no gain call.
     */
    private void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Toast.makeText(this, getString(R.string.cant_get_audio_focus), Toast.LENGTH_LONG).show();
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Abandoning focus brings no callback of its own, so a LOSS is reported to the state by hand.
     */
    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
        onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    /**
     * Each goTo helper builds a fresh state object, which goToState drops if the current state has
     * the same class.
     */
    public void goToNormalState() {
        goToState(new NormalState(this));
    }

    void goToPhotoState(boolean backToWaitingForMessageWhenFinished) {
        goToState(new PhotoState(this, backToWaitingForMessageWhenFinished));
    }

    void goToRecordingState(boolean backToWaitingMessageWhenFinished, boolean proximityEnabled) {
        goToState(new RecordingState(this, backToWaitingMessageWhenFinished, proximityEnabled));
    }

    void goToTextState() {
        goToState(new TextState(this));
    }

    void goToTextDetailState(TextMessage message) {
        goToState(new TextDetailState(this, message));
    }

    /**
     * Switches only when no transition is running and the new state has a different class.
     * Same-class requests are dropped even when their arguments differ. The old state's leave
     * callback starts the new state's enter, and only the enter callback makes the new state
     * current and clears the flag. If either callback never runs, isGoingToState stays true and
     * every later switch is ignored.
     */
    void goToState(ActivityState state) {
        if (!isGoingToState && currentState.getClass() != state.getClass()) {
            Log.d(TAG, currentState + " --> " + state);
            isGoingToState = true;
            currentState.onLeaveState((v) -> {
                state.onEnterState((v2) -> {
                    currentState = state;
                    isGoingToState = false;
                });
            });
        }
    }

    /**
     * Reloads, then scrolls to the end. It is used after a local send and when a message arrives
     * while the last one is shown.
     */
    private void refreshMessageToEnd() {
        refreshMessages(() -> {
            scrollToEnd();
        });
    }

    /**
     * The bar is shown before sending and hidden by onMessageSent. A send that fails with an
     * AppError never reaches onMessageSent, so it hides the bar itself and shows a toast.
     */
    public void sendAudioMessage(String filePath, long audioDuration) {
        showSendingProgress();
        try {
            messageManager.sendAudioMessage(filePath, audioDuration, room);
            // The refresh shows the new message at once. The matching hideSendingProgress comes
            // later from onMessageSent.
            refreshMessageToEnd();
        } catch (AppError e) {
            Log.e(TAG, "Failed to send message", e);
            hideSendingProgress();
            Toast.makeText(this, R.string.send_message_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same progress and failure handling as sendAudioMessage; the photo and its audio go out as
     * one message.
     */
    public void sendPhotoMessage(String photoFilePath, String audioFilePath, long audioDuration) {
        showSendingProgress();
        try {
            messageManager.sendPhotoMessage(photoFilePath, audioFilePath, audioDuration, room);
            refreshMessageToEnd();
        } catch (AppError e) {
            Log.e(TAG, "Failed to send message", e);
            hideSendingProgress();
            Toast.makeText(this, R.string.send_message_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same show-and-hide pairing. The input field is not cleared here.
     */
    public void sendTextMessage(String text) {
        showSendingProgress();
        try {

            messageManager.sendTextMessage(text, room);

            refreshMessageToEnd();
        } catch (AppError e) {
            Log.e(TAG, "Failed to send message", e);
            hideSendingProgress();
            Toast.makeText(this, R.string.send_message_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void sendStickerMessage(Sticker sticker) {
        showSendingProgress();
        try {
            messageManager.sendStickerMessage(sticker, room);
            refreshMessageToEnd();
        } catch (AppError e) {
            Log.e(TAG, "Failed to send message", e);
            hideSendingProgress();
            Toast.makeText(this, R.string.send_message_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With animation, the button slides between INIT_VOICE_VIEW_TRANSLATION_Y and 0 over 100 ms in
     * the chosen direction. Without animation it is set straight to 0, whatever show is.
     */
    private void setRecordingVoiceViewVisibility(boolean show, boolean animate) {
        if (animate) {
            ObjectAnimator objectAnimator;
            if (show) {
                objectAnimator = ObjectAnimator.ofFloat(recordButton, "translationY", INIT_VOICE_VIEW_TRANSLATION_Y, 0f);
            } else {
                objectAnimator = ObjectAnimator.ofFloat(recordButton, "translationY", 0f, INIT_VOICE_VIEW_TRANSLATION_Y);
            }
            objectAnimator.setDuration(100L);
            objectAnimator.start();
        } else {
            recordButton.setTranslationY(0f);
        }
    }

    /**
     * All three loss kinds, including duckable loss, go to onLossAudioFocus, and all three gain
     * kinds go to onGainAudioFocus. Any other value is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                currentState.onLossAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                currentState.onGainAudioFocus();
                break;
        }
    }

    /**
     * During a transition this still returns the state being left.
     */
    public ActivityState getCurrentState() {
        return currentState;
    }

    /**
     * Returns whatever the provider gives on each call; the activity does not cache a recorder.
     */
    public AudioRecorder getAudioRecorder() {
        return audioRecorderProvider.get();
    }

    public com.obletec.howler.service.SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public SystemServiceProvider getSystemServiceProvider() {
        return systemServiceProvider;
    }

    public Room getRoom() {
        return room;
    }

    /**
     * Messages for other rooms are ignored before anything is posted. The rest goes through the UI
     * thread handler because it touches views and the adapter.
     */
    @Override
    public void onMessageArrive(Message message) {
        if (!room.getId().equals(message.getTo())) return;
        getUIThreadHandler().post(() -> {
            soundMedia.play(SoundMedia.Type.RECEIVER_MESSAGE);
            // Checked before the refresh. If the user was on the last message, the list follows to
            // the new one; otherwise their position is kept.
            if (isOnLastItem()) {
                refreshMessageToEnd();
            } else {
                refreshMessages(null);
            }
        });
    }

    /**
     * Refreshes only for messages addressed to this room, with no sound and no scroll.
     */
    @Override
    public void onMessageUpdate(Message message) {
        if (message.getTo().equals(room.getId())) {
            refreshMessages(null);
        }
    }

    /**
     * Forwarded unchanged to the current state.
     */
    @Override
    public void onSensorChanged(boolean proximityOn) {
        currentState.proximityStateChanged(proximityOn);
    }

    /**
     * Covers the window with a black overlay while proximityOn is true and removes it when false.
     * The overlay is found again by the R.id.black_screen id, so repeated true calls add it only
     * once and a false call removes that same view. The screen is kept on and the system bars
     * dimmed while it shows.
     */
    public void displayBlackScreen(boolean proximityOn) {

        Window window = getWindow();
        if (window != null) {

            ViewGroup decorView = (ViewGroup) window.getDecorView();
            View checkBlackScreen = decorView.findViewById(R.id.black_screen);

            int uiOptions;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (proximityOn) {
                uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Inflated on every true call, but added only when no overlay exists yet.
                View blackScreen = inflater.inflate(R.layout.black_screen, null);
                blackScreen.setId(R.id.black_screen);
                if (checkBlackScreen == null) {
                    decorView.addView(blackScreen);
                }
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (checkBlackScreen != null) {
                    decorView.removeView(checkBlackScreen);
                }
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Returns the new state even when goToState drops it, for example when a PlaybackState is
     * already current. The caller then holds a state that is not currentState.
     */
    public PlaybackState goToPlaybackState(Message message, boolean coffeeMode, boolean proximityEnabled) {
        PlaybackState playbackState = new PlaybackState(this, message, coffeeMode, proximityEnabled);
        goToState(playbackState);
        return playbackState;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public RemoteAudioPlayer getRemoteAudioPlayer() {
        return remoteAudioPlayer;
    }

    public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
        return remoteAudioPlayerItemFactory;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The room setting item opens room details for a result; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.room_setting:
                startUpdateRoomActivity();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * The whole room object goes into the bundle under "room", so Room must stay Serializable.
     */
    private void startUpdateRoomActivity() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("room", room);
        Intent startIntent = new Intent(this, RoomDetailActivity.class);
        startIntent.putExtras(bundle);
        startActivityForResult(startIntent, REQUEST_ROOM_INFO);
    }

    /**
     * Pass-throughs to the manager, scoped to this room's id.
     */
    public Message getOldestUnreadMessage(long currentTime) {
        return messageManager.getOldestUnreadMessageInRoom(room.getId(), currentTime);
    }

    public Message getNextMessage(long timestamp) {
        return messageManager.getNextMessageInRoom(room.getId(), timestamp);
    }

    public void goToWaitingMessageState() {
        goToState(new WaitingMessageState(this));
    }

    /**
     * Back presses are handled entirely by the state. super.onBackPressed is not called here, so
     * the state decides whether the activity closes.
     */
    @Override
    public void onBackPressed() {
        currentState.onBackPressed();
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    /**
     * Only the room detail request is handled here; every other request code goes to the current
     * state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ROOM_INFO) {
            if (resultCode == RESULT_EXIT) {
                finish();
            }
        } else {
            currentState.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Set to 0 while a detail fragment is shown and back to 4 when it closes.
     */
    private void setToolbarAndSendingProgressElevation(int elevation) {
        ViewUtils.setElevation(sendingProgressBar, elevation);
        ViewUtils.setElevation(toolbar, elevation);
    }

    /**
     * The first call adds the fragment into main_layout, goes fullscreen and flattens the toolbar.
     * While one is open, later calls only swap its message. photoDetailFragment serves as the open
     * flag, so closePhotoMessageDetail must clear it.
     */
    public void showPhotoMessageDetail(PhotoMessage message) {
        if (photoDetailFragment == null) {
            EventTracker.getInstance().openPhotoBrowser();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            PhotoDetailFragment fragment = PhotoDetailFragment.newInstance(message);
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            fragmentTransaction.add(R.id.main_layout, fragment, PhotoDetailFragment.TAG);
            fragmentTransaction.commit();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setToolbarAndSendingProgressElevation(0);
            photoDetailFragment = fragment;
        } else {
            photoDetailFragment.setCurrentMessage(message, true);
        }
    }

    /**
     * Does nothing when no photo detail is open. Otherwise it undoes each step of
     * showPhotoMessageDetail and logs the close event.
     */
    public void closePhotoMessageDetail() {
        if (photoDetailFragment != null) {
            EventTracker.getInstance().closePhotoBrowser();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            fragmentTransaction.remove(photoDetailFragment);
            fragmentTransaction.commit();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setToolbarAndSendingProgressElevation(4);
            photoDetailFragment = null;
        }
    }

    /**
     * Same open-or-update pattern as showPhotoMessageDetail, without event tracking.
     */
    public void showTextMessageDetail(TextMessage message) {
        if (textDetailFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            TextDetailFragment fragment = TextDetailFragment.newInstance(message);
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            fragmentTransaction.add(R.id.main_layout, fragment, TextDetailFragment.TAG);
            fragmentTransaction.commit();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setToolbarAndSendingProgressElevation(0);
            textDetailFragment = fragment;
        } else {
            textDetailFragment.setCurrentMessage(message);
        }
    }

    /**
     * Reverses showTextMessageDetail; does nothing if no text detail is open.
     */
    public void closeTextMessageDetail() {
        if (textDetailFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
            fragmentTransaction.remove(textDetailFragment);
            fragmentTransaction.commit();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setToolbarAndSendingProgressElevation(4);
            textDetailFragment = null;
        }
    }

    /**
     * Ends one in-flight send in the progress count and reloads the list without scrolling.
     */
    @Override
    public void onMessageSent(Message message) {
        hideSendingProgress();
        refreshMessages(null);
    }

    /**
     * Only the first of several concurrent sends shows the bar and starts the crawl; later ones
     * just raise the count. Two sends in a row leave the count at 2 with one animation running.
     */
    private void showSendingProgress() {
        if (sendingMessageCount == 0) {
            sendingProgressBar.setAlpha(1f);
            startSendingProgressAnimation();
        }
        sendingMessageCount++;
    }

    /**
     * Animates progress from 0 to 80 over 3.3 s with deceleration, so the bar never reaches 100 on
     * its own. On API 18 and later, auto-cancel stops an earlier progress animator on the bar when
     * this one starts.
     */
    private void startSendingProgressAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofInt(sendingProgressBar, "progress", 0, 80);
        animator.setDuration(3300L);
        animator.setInterpolator(new DecelerateInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator.setAutoCancel(true);
        }
        animator.start();
    }

    /**
     * When the last send finishes, the bar fills to 100 in 800 ms and then fades out in 300 ms. If
     * others remain, the crawl restarts from 0. With a count of 2, one completion leaves 1 and
     * restarts; the next leaves 0 and fills.
     */
    private void hideSendingProgress() {
        sendingMessageCount--;
        if (sendingMessageCount == 0) {
            ObjectAnimator fillAnimator = ObjectAnimator.ofInt(sendingProgressBar, "progress", 100);
            fillAnimator.setDuration(800L);
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(sendingProgressBar, "alpha", 0f);
            fadeOutAnimator.setDuration(300L);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fillAnimator, fadeOutAnimator);
            animatorSet.start();
        } else {
            startSendingProgressAnimation();
        }
    }

    /**
     * Recomputes the tip mask's two base lines after every layout. One sits just under the pinned
     * name text plus a margin, for other users' messages. The other sits a fixed distance above
     * the list's bottom, for the user's own.
     */
    @Override
    public void onGlobalLayout() {
        tipMaskView.setBaseY(nameTextView.getY() + nameTextView.getHeight() +
                getResources().getDimensionPixelSize(R.dimen.other_message_avatar_bottom_margin));
        tipMaskView.setBaseYForMy(recyclerView.getHeight() -
                getResources().getDimensionPixelSize(R.dimen.my_message_bubble_distance_to_bottom));
        tipMaskView.invalidate();
    }

    public FileUtils getFileUtils() {
        return fileUtils;
    }

    /**
     * Redraws one row at list index plus one. A message not found gives -1 + 1 = 0, so row 0 is
     * notified.
     */
    public void notifyMessageUpdate(Message message) {
        int position = messages.indexOf(message);
        position += 1;
        messageRecyclerAdapter.notifyItemChanged(position);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public RoundedImageView getAvatarImageView() {
        return avatarImageView;
    }

    public RecordButton getRecordButton() {
        return recordButton;
    }

    public PhotoButton getPhotoButton() {
        return photoButton;
    }

    public ProximityListener getProximityListener() {
        return proximityListener;
    }

    public void setProximityListener(ProximityListener proximityListener) {
        this.proximityListener = proximityListener;
    }

    public Me getMe() {
        return me;
    }

    /**
     * Listens for ACTION_HEADSET_PLUG broadcasts. The receiver is kept in a field so onDestroy can
     * unregister that same instance.
     */
    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter headsetPlugFilter = new IntentFilter();
        headsetPlugFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, headsetPlugFilter);
    }

    /**
     * While the photo detail is open, progress goes to it as a percent. Otherwise the message's
     * row is redrawn through notifyMessageUpdate.
     */
    public void onPlaybackProgressUpdated(Message message, float percent) {
        if (photoDetailFragment != null) {
            photoDetailFragment.updateMessageProgress(percent);
        } else {
            notifyMessageUpdate(message);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * getMessagePosition on this view yields a list index, which is how isOnLastItem and the
     * scroll listener use it.
     */
    public CustomRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public EditText getTextInputEditText() {
        return textInputEditText;
    }

    public ImageButton getSendTextButton() {
        return sendTextButton;
    }
}

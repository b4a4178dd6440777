package com.obletec.howler.ui.message;

import android.support.v4.app.Fragment;

import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.audio.AudioPlayerError;
import com.obletec.howler.service.audio.AudioPlayerListener;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.Route;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.message.cell.AudioBubbleCell;
import com.obletec.howler.util.TimeUtils;

/**
 * Plays one message. A photo message opens the photo viewer, and its audio starts once the focused
 * page has loaded its photo. In coffee mode each end moves on to the next unread message with
 * audio, and after the last one the screen waits for new messages; otherwise an audio message
 * returns to the normal state when it ends, while a photo stays open.
 */
public class PlaybackState extends ActivityState {
    public static final String TAG = "PlaybackState";
    private static final float FAST_PLAYBACK_SPEED = 1.5f;

    private final boolean coffeeMode;
    private final boolean proximityEnabled;
    private Message currentMessage;
    /**
     * True from the start of the current message's audio until it ends or is stopped, also while
     * paused.
     */
    private boolean playing;
    private boolean paused;
    private float progress;
    /**
     * Changes with every start and stop, so player callbacks posted for an earlier run are
     * dropped.
     */
    private int playRun;
    private boolean left;

    /**
     * Player callbacks come from other threads; each is handed to the UI thread.
     */
    private final AudioPlayerListener audioPlayerListener = new AudioPlayerListener() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onPlayEnd() {
            final int run = playRun;
            getActivity().getUIThreadHandler().post(() -> {
                if (!left && run == playRun) {
                    onAudioEnded();
                }
            });
        }

        @Override
        public void onPlayProgressUpdate(float newProgress) {
            final int run = playRun;
            getActivity().getUIThreadHandler().post(() -> {
                if (!left && run == playRun && playing) {
                    progress = newProgress;
                    getActivity().onPlaybackProgressUpdated(currentMessage, newProgress);
                }
            });
        }

        @Override
        public void onPlayerError(AudioPlayerError error) {
            onPlayEnd();
        }
    };

    public PlaybackState(MessageActivity messageActivity, Message message, boolean coffeeMode, boolean proximityEnabled) {
        super(messageActivity);
        this.currentMessage = message;
        this.coffeeMode = coffeeMode;
        this.proximityEnabled = proximityEnabled;
    }

    /**
     * Completes before playing, so a message that cannot be played may already move on to the
     * next state.
     */
    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        getActivity().getRemoteAudioPlayer().addListener(audioPlayerListener);
        proximityStateChanged(proximityEnabled);
        handler.onStateCompleted(this);
        playMessage(currentMessage);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        left = true;
        getActivity().getRemoteAudioPlayer().removeListener(audioPlayerListener);
        stopAudio();
        getActivity().closePhotoMessageDetail();
        handler.onStateCompleted(this);
    }

    private void playMessage(Message message) {
        MessageActivity activity = getActivity();
        currentMessage = message;
        activity.getMessageManager().markMessageRead(message);
        activity.scrollToMessage(message);
        if (message instanceof PhotoMessage) {
            activity.showPhotoMessageDetail((PhotoMessage) message);
            EventTracker.getInstance().viewPhoto(message.hasAudio());
        } else {
            activity.closePhotoMessageDetail();
            startAudio(message);
        }
    }

    private void startAudio(Message message) {
        MessageActivity activity = getActivity();
        RemoteAudioPlayerItem item = activity.getRemoteAudioPlayerItemFactory().getRemoteItem(message);
        if (item == null) {
            onAudioEnded();
            return;
        }
        boolean fastPlayback = activity.getSharedPreferences().getBoolean(SharedPreferences.PREF_FAST_PLAYBACK);
        playRun++;
        playing = true;
        paused = false;
        progress = 0;
        activity.getRemoteAudioPlayer().play(item, fastPlayback ? FAST_PLAYBACK_SPEED : 1f);
        EventTracker.getInstance().listen(message, coffeeMode, proximityEnabled, fastPlayback);
        setPhotoControlState(true);
    }

    private void stopAudio() {
        if (playing) {
            playRun++;
            playing = false;
            paused = false;
            progress = 0;
            getActivity().getRemoteAudioPlayer().stop();
            setPhotoControlState(false);
            getActivity().notifyMessageUpdate(currentMessage);
        }
    }

    private void onAudioEnded() {
        playing = false;
        paused = false;
        progress = 0;
        MessageActivity activity = getActivity();
        activity.notifyMessageUpdate(currentMessage);
        if (coffeeMode) {
            Message next = activity.getOldestUnreadMessage(currentMessage.getCreatedTime());
            while (next != null && !next.hasAudio()) {
                next = activity.getOldestUnreadMessage(next.getCreatedTime());
            }
            if (next != null) {
                playMessage(next);
            } else {
                activity.goToWaitingMessageState();
            }
        } else if (currentMessage instanceof PhotoMessage) {
            setPhotoControlState(false);
        } else {
            activity.goToNormalState();
        }
    }

    /**
     * The photo viewer reports the photo of the page it settled on; a new page becomes the
     * current message and its audio starts.
     */
    @Override
    void onImageLoaded(PhotoMessage message) {
        if (playing && message.equals(currentMessage)) {
            return;
        }
        stopAudio();
        if (!message.equals(currentMessage)) {
            currentMessage = message;
            getActivity().getMessageManager().markMessageRead(message);
            EventTracker.getInstance().viewPhoto(message.hasAudio());
        }
        if (message.hasAudio()) {
            startAudio(message);
        }
    }

    @Override
    void onImageViewPagerDragging() {
        stopAudio();
    }

    @Override
    void onPlayButtonClick(PhotoMessage message) {
        if (playing && !paused) {
            pause();
        } else if (playing) {
            paused = false;
            getActivity().getRemoteAudioPlayer().resume();
            setPhotoControlState(true);
        } else if (message.hasAudio()) {
            currentMessage = message;
            startAudio(message);
        }
    }

    @Override
    void onLossAudioFocus() {
        if (playing && !paused) {
            pause();
        }
    }

    private void pause() {
        paused = true;
        getActivity().getRemoteAudioPlayer().pause();
        setPhotoControlState(false);
        getActivity().notifyMessageUpdate(currentMessage);
    }

    @Override
    public void proximityStateChanged(boolean proximityOn) {
        getActivity().audioPlayer.setRoute(proximityOn ? Route.RECEIVER : Route.SPEAKER);
        getActivity().displayBlackScreen(proximityOn);
    }

    /**
     * Tapping the playing message stops; another message with audio or a photo is played instead.
     */
    @Override
    public void onMessageClick(Message message) {
        if (message.equals(currentMessage)) {
            getActivity().goToNormalState();
        } else if (message instanceof TextMessage) {
            super.onMessageClick(message);
        } else if (message instanceof PhotoMessage || message.hasAudio()) {
            stopAudio();
            playMessage(message);
        }
    }

    /**
     * The playing message's row shows the elapsed time, and a pause icon unless paused.
     */
    @Override
    public void updateMessageViewHolder(MessageRecyclerAdapter.ViewHolder holder, Message message) {
        if (!playing || !message.equals(currentMessage) || !(holder.messageBubbleCell instanceof AudioBubbleCell)) {
            return;
        }
        AudioBubbleCell cell = (AudioBubbleCell) holder.messageBubbleCell;
        String elapsed = TimeUtils.secondsToDurationTimeFormat(
                (int) (progress * ((AudioMessage) message).getDuration() / 1000));
        if (message instanceof PhotoMessage) {
            cell.photoDurationTextView.setText(elapsed);
        } else {
            cell.durationTextView.setText(elapsed);
            cell.audioControlImageView.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        }
    }

    private void setPhotoControlState(boolean isPlaying) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG);
        if (fragment instanceof PhotoDetailFragment && fragment.getView() != null) {
            ((PhotoDetailFragment) fragment).setControlState(isPlaying);
        }
    }

    @Override
    public String toString() {
        return TAG;
    }
}

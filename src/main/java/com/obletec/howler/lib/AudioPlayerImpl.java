/*
 * Plays one audio path at a time through ExoPlayer with a single audio renderer and relays events
 * to registered listeners. Each play builds a fresh player: initExoPlayer stops any existing one,
 * which is released on a background thread, resets the reused AudioTrack and registers this object
 * as the player listener. State callbacks drive the rest. READY with play-when-ready starts a 30
 * ms timer that reports the progress fraction, ENDED stops the player and reports 1.0 and then the
 * end, and other states cancel the timer. When exoPlayer is null, the control methods do nothing
 * and the getters return defaults.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.inject.Inject;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.AudioPlayerError;
import com.obletec.howler.service.audio.AudioPlayerListener;
import com.obletec.howler.service.audio.Route;

import java.io.IOException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioPlayerImpl implements ExoPlayer.Listener, AudioPlayer {
    private static final String TAG = "AudioPlayer";

    @Inject
    private Context context;

    @Inject
    private AudioManager audioManager;

    /**
     * In this file only UNKNOWN_TIME's value is read, as the -1 that getDuration returns without a
     * player.
     */
    public enum State {
        STATE_IDLE(1),
        STATE_PREPARING(2),
        STATE_BUFFERING(3),
        STATE_READY(4),
        STATE_ENDED(5),
        UNKNOWN_TIME(-1);

        private final int id;

        State(final int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    private AudioTrack audioTrack;
    private ExoPlayer exoPlayer;
    private TrackRenderer audioRender;
    /**
     * Copy-on-write lets the timer thread iterate while listeners are added or removed on other
     * threads, and adding an existing listener has no effect.
     */
    private final Set<AudioPlayerListener> listeners = new CopyOnWriteArraySet<>();
    private Timer progressTimer;
    /**
     * Read only when play builds the renderer, so setStreamType affects the next play, not the
     * current one.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;

    /**
     * The player is built here, before injected fields are set; context is first needed in play.
     */
    public AudioPlayerImpl() {
        initExoPlayer();
    }

    private void initExoPlayer() {
        if (audioTrack == null) {
            audioTrack = new AudioTrack();
        }
        if (exoPlayer != null) {
            stop();
        }
        audioTrack.reset();
        // The argument is the renderer count, matching the single audio renderer passed to
        // prepare.
        exoPlayer = ExoPlayer.Factory.newInstance(1);
        exoPlayer.addListener(this);
    }

    @Override
    public void play(final String path, final float speed) {
        Log.d(TAG, "Play path: " + path);

        initExoPlayer();
        final SampleSource sampleSource = new FrameworkSampleSource(context, Uri.parse(path), null, 1);
        audioRender = new MediaCodecAudioTrackRenderer(audioTrack, sampleSource, streamType, speed);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare(audioRender);

        // onPlay fires right after prepare, before the player is ready; onReady comes later from
        // onPlayerStateChanged.
        for (AudioPlayerListener listener : listeners) {
            listener.onPlay();
        }
    }

    @Override
    public void resume() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.seekTo(exoPlayer.getCurrentPosition());

            for (AudioPlayerListener listener : listeners) {
                listener.onPlay();
            }
        }
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            // The timer stops while paused and is set up again when READY is reported with
            // play-when-ready true.
            tearDownProgressTimer();

            for (AudioPlayerListener listener : listeners) {
                listener.onPause();
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        if (exoPlayer != null) {
            // After stop or the end of playback the player is null, so the volume is silently not
            // applied.
            exoPlayer.sendMessage(audioRender, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            tearDownProgressTimer();
            exoPlayer.stop();
            // 在后台线程释放播放器
            final Thread stoppingThread = new Thread(exoPlayer::release);
            stoppingThread.start();
            exoPlayer = null;
        }
    }

    @Override
    public long getDuration() {
        // With no player, the duration is unknown.
        return exoPlayer == null ? State.UNKNOWN_TIME.getValue() : exoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(long positionMs) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public void addListener(AudioPlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isPlaying() {
        // Reflects the play-when-ready flag, not actual output, so it is true while buffering too.
        return exoPlayer == null ? false : exoPlayer.getPlayWhenReady();
    }

    @Override
    public void setRoute(Route route) {
        // With a wired headset plugged in, speaker routing is left as it is.
        if (audioManager.isWiredHeadsetOn()) {
            return;
        }

        if (route == Route.SPEAKER) {
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void setStreamType(final int streamType) {
        this.streamType = streamType;
    }

    @Override
    public boolean isPausing() {
        // True only when a player exists and play-when-ready is false; after stop or the end of
        // playback both checks report false.
        return exoPlayer != null && !isPlaying();
    }

    @Override
    public void removeListener(AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    // 模拟播放进度
    private void setUpProgressTimer() {
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Read once, as the main thread may clear the field at any time.
                ExoPlayer player = exoPlayer;
                if (player != null) {
                    // Fraction of the track played, for example 1500 / 6000 = 0.25. This runs on
                    // the timer's own thread, so listeners get it off the main thread.
                    float progress =
                            (float) player.getCurrentPosition() / player.getDuration();
                    for (AudioPlayerListener listener : listeners) {
                        listener.onPlayProgressUpdate(progress);
                    }
                }
            }
        }, 0, 30);
    }

    private void tearDownProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "State changed: " + playbackState);

        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                if (playWhenReady) {
                    setUpProgressTimer();
                    for (AudioPlayerListener listener : listeners) {
                        listener.onReady();
                    }
                }
                break;

            // This case has no break and continues into default; tearDownProgressTimer there finds
            // the timer already cleared by stop.
            case ExoPlayer.STATE_ENDED:
                // Stopped and released, which also sets it to null so that isPlaying and
                // isPausing return false after the end.
                stop();
                // Progress 1.0 is sent first so listeners show a full bar before onPlayEnd.
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayProgressUpdate(1.0f);
                }
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayEnd();
                }
            default:
                tearDownProgressTimer();
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(final ExoPlaybackException e) {
        Log.e(TAG, "Error: ", e);
        AudioPlayerError audioPlayerError = null;
        // An IOException cause maps to CANT_LOAD_SOURCE; any other cause, including none, maps to
        // CHANNEL_COUNT_UNSUPPORTED.
        if (e.getCause() instanceof IOException) {
            audioPlayerError = new AudioPlayerError(AudioPlayerError.ErrorType.CANT_LOAD_SOURCE, e.getMessage());
        } else {
            audioPlayerError = new AudioPlayerError(AudioPlayerError.ErrorType.CHANNEL_COUNT_UNSUPPORTED, e.getMessage());
        }
        for (AudioPlayerListener listener : listeners) {
            listener.onPlayerError(audioPlayerError);
        }
    }

    /**
     * These setters let the player be wired up without injection.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }
}

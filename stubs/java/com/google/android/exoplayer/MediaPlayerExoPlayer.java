// Part of the stand-in for ExoPlayer r1 (see ExoPlayer.java): the player ExoPlayer.Factory makes,
// over android.media.MediaPlayer. Listeners hear of state changes as r1 reports them.
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class MediaPlayerExoPlayer implements ExoPlayer {

    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_BUFFERING = 3;
    private static final long UNKNOWN_TIME = -1;

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private TrackRenderer renderer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private long pendingSeekMs;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        // Only the first renderer is kept and any others are ignored, whereas ExoPlayer r1
        // prepares and drives every renderer passed to prepare.
        renderer = renderers[0];
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            // Stopped while preparing.
            if (state != STATE_PREPARING) {
                return;
            }
            if (pendingSeekMs > 0) {
                player.seekTo((int) pendingSeekMs);
            }
            if (playWhenReady) {
                renderer.play(player);
            }
            setState(STATE_READY);
        });
        mediaPlayer.setOnSeekCompleteListener(player -> {
            if (state == STATE_BUFFERING) {
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(player -> setState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            String message = "MediaPlayer error " + what + "/" + extra;
            fail(extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_MALFORMED
                    ? new IOException(message) : new UnsupportedOperationException(message));
            return true;
        });
        try {
            renderer.configure(mediaPlayer);
            mediaPlayer.setVolume(volume, volume);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(Exception cause) {
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private boolean isPrepared() {
        return state == STATE_READY || state == STATE_BUFFERING || state == STATE_ENDED;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY || state == STATE_BUFFERING) {
            if (playWhenReady) {
                renderer.play(mediaPlayer);
            } else {
                mediaPlayer.pause();
            }
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Before the player is ready the position is kept and sought once it is. */
    @Override
    public void seekTo(long positionMs) {
        if (state == STATE_READY || state == STATE_BUFFERING) {
            setState(STATE_BUFFERING);
            mediaPlayer.seekTo((int) positionMs);
        } else if (!isPrepared()) {
            pendingSeekMs = positionMs;
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && state != STATE_IDLE) {
            // MediaPlayer may not be stopped while it prepares; the prepared callback then sees IDLE.
            if (state != STATE_PREPARING) {
                mediaPlayer.stop();
            }
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        listeners.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        // The target is ignored and every message type other than MSG_SET_VOLUME is dropped,
        // whereas ExoPlayer r1 hands each message to the target renderer's handleMessage.
        if (messageType == MediaCodecAudioTrackRenderer.MSG_SET_VOLUME) {
            volume = (Float) message;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    @Override
    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }
}

// Stand-in for com.google.android.exoplayer.MediaCodecAudioTrackRenderer (ExoPlayer r1, with the
// speed argument these callers pass): plays the source's audio on a stream type, at a speed.
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import com.google.android.exoplayer.audio.AudioTrack;

import java.io.IOException;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /** The player message carrying a Float volume for this renderer. */
    public static final int MSG_SET_VOLUME = 1;

    private final SampleSource source;
    private final int streamType;
    private final float speed;

    public MediaCodecAudioTrackRenderer(AudioTrack audioTrack, SampleSource source, int streamType, float speed) {
        this.source = source;
        this.streamType = streamType;
        this.speed = speed;
    }

    @Override
    void configure(MediaPlayer player) throws IOException {
        player.setAudioStreamType(streamType);
        source.setDataSourceOf(player);
    }

    /** Speeds other than 1 need API 23; older systems play at normal speed. */
    @Override
    void play(MediaPlayer player) {
        player.start();
        if (speed != 1f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }
}

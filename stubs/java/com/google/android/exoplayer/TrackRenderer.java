// Stand-in for com.google.android.exoplayer.TrackRenderer (ExoPlayer r1): renders one track of
// the media through the framework's player.
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import java.io.IOException;

public abstract class TrackRenderer {

    /** Gives the player its source and output settings before it prepares. */
    abstract void configure(MediaPlayer player) throws IOException;

    /** Starts or continues playback. */
    abstract void play(MediaPlayer player);
}

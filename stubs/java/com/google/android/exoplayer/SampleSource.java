// Stand-in for com.google.android.exoplayer.SampleSource (ExoPlayer r1): where the media comes
// from.
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import java.io.IOException;

public abstract class SampleSource {

    abstract void setDataSourceOf(MediaPlayer player) throws IOException;
}

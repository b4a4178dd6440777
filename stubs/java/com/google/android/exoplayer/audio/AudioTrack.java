// Stand-in for com.google.android.exoplayer.audio.AudioTrack (ExoPlayer r1): the audio output.
// Here the framework's player owns its output, so there is nothing to reset between players.
package com.google.android.exoplayer.audio;

public class AudioTrack {

    public void reset() {
    }
}

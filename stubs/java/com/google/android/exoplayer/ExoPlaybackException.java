// Stand-in for com.google.android.exoplayer.ExoPlaybackException (ExoPlayer r1): a playback
// failure; its cause is an IOException when the source could not be loaded.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}

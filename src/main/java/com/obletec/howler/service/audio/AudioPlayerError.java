/*
 * A playback failure whose message reads as type, colon, detail, such as "CANT_LOAD_SOURCE: ...".
 */
package com.obletec.howler.service.audio;

public class AudioPlayerError extends Exception {
    public enum ErrorType {
        CANT_LOAD_SOURCE, CHANNEL_COUNT_UNSUPPORTED
    }

    public AudioPlayerError(ErrorType errorType, String message) {
        super(errorType + ": " + message);
    }
}

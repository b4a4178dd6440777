package com.obletec.howler.sound;

/**
 * Short sound effects of the message screen.
 */
public interface SoundMedia {
    enum Type {
        RECEIVER_MESSAGE, RECORDING_START, SEND_MESSAGE
    }

    void play(Type type);
}

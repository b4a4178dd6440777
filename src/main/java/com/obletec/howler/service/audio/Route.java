package com.obletec.howler.service.audio;

/**
 * Where playback is heard: the loudspeaker, or the earpiece held to the ear.
 */
public enum Route {
    SPEAKER, RECEIVER
}

/*
 * Plays the message screen's three effect clips from raw resources, mapping each SoundMedia type
 * to the sample id that SoundPool returned when it loaded the clip.
 */
package com.obletec.howler.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.google.inject.Inject;
import com.obletec.howler.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Loads the clips into a SoundPool once; playing does not block.
 */
public class SoundMediaImpl implements SoundMedia {
    /**
     * At most two clips sound at once, on the music stream; the last argument is the sample-rate
     * conversion quality.
     */
    private final SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    private final Map<Type, Integer> soundIds = new EnumMap<>(Type.class);

    @Inject
    public SoundMediaImpl(Context context) {
        Context appContext = context.getApplicationContext();
        soundIds.put(Type.RECEIVER_MESSAGE, soundPool.load(appContext, R.raw.new_message, 1));
        soundIds.put(Type.RECORDING_START, soundPool.load(appContext, R.raw.recording_start, 1));
        soundIds.put(Type.SEND_MESSAGE, soundPool.load(appContext, R.raw.send_message, 1));
    }

    @Override
    public void play(Type type) {
        // Plays at full volume on both channels, with priority 1, no loop and normal rate.
        soundPool.play(soundIds.get(type), 1f, 1f, 1, 0, 1f);
    }
}

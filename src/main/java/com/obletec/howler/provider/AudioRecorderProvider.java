/*
 * A Guice provider for AudioRecorder that passes the injected Android Context and the named
 * maximum duration, in milliseconds, to AudioRecorderImpl.
 */
package com.obletec.howler.provider;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.obletec.howler.lib.AudioRecorderImpl;
import com.obletec.howler.service.AudioRecorder;

/**
 * Gives a new recorder on every call, capped at the bound MAX_RECORDING_DURATION_MS.
 */
public class AudioRecorderProvider implements Provider<AudioRecorder> {

    @Inject
    private Context context;

    @Inject
    @Named("MAX_RECORDING_DURATION_MS")
    private int maxDurationMs;

    @Override
    public AudioRecorder get() {
        // Field injection fills context and maxDurationMs before Guice calls get.
        return new AudioRecorderImpl(context, maxDurationMs);
    }
}

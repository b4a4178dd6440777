package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;

/**
 * Returns the RemoteAudioPlayerItemFactory the service built, so every injection point shares it.
 */
public class RemoteAudioPlayerItemFactoryProvider implements Provider<RemoteAudioPlayerItemFactory> {

    @Inject
    private HowlerService service;

    @Override
    public RemoteAudioPlayerItemFactory get() {
        return service.getRemoteAudioPlayerItemFactory();
    }
}

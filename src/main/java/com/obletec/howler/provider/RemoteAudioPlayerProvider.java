package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.audio.RemoteAudioPlayer;

/**
 * Returns the RemoteAudioPlayer the service built, though the binding is unscoped: a second player
 * would add its own listener to the one AudioPlayer and miss the downloads MessageManager started.
 */
public class RemoteAudioPlayerProvider implements Provider<RemoteAudioPlayer> {

    @Inject
    private HowlerService service;

    @Override
    public RemoteAudioPlayer get() {
        return service.getRemoteAudioPlayer();
    }
}

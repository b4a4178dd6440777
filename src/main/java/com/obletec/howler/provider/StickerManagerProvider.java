package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.sticker.StickerManager;

/**
 * Returns the StickerManager the service built, so every injection point shares it.
 */
public class StickerManagerProvider implements Provider<StickerManager> {

    @Inject
    private HowlerService service;

    @Override
    public StickerManager get() {
        return service.getStickerManager();
    }
}

package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.room.RoomManager;

/**
 * Returns the RoomManager the service built, so every injection point shares it.
 */
public class RoomManagerProvider implements Provider<RoomManager> {

    @Inject
    private HowlerService service;

    @Override
    public RoomManager get() {
        return service.getRoomManager();
    }
}

package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.user.Me;

/**
 * Returns the Me the service built, so every injection point shares it.
 */
public class MeProvider implements Provider<Me> {

    @Inject
    private HowlerService service;

    @Override
    public Me get() {
        return service.getMe();
    }
}

package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.user.ObletecUserManager;

/**
 * Returns the ObletecUserManager the service built, so every injection point shares it.
 */
public class UserManagerProvider implements Provider<ObletecUserManager> {

    @Inject
    private HowlerService service;

    @Override
    public ObletecUserManager get() {
        return service.getObletecUserManager();
    }
}

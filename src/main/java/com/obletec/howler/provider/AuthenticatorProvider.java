package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Authenticator;

/**
 * Returns the Authenticator the service built, so every injection point shares it.
 */
public class AuthenticatorProvider implements Provider<Authenticator> {

    @Inject
    private HowlerService service;

    @Override
    public Authenticator get() {
        return service.getAuthenticator();
    }
}

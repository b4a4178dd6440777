package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.auth.Session;

/**
 * Returns the Session the service built. Only that instance is kept current when the token
 * changes, so no other may be made.
 */
public class SessionProvider implements Provider<Session> {

    @Inject
    private HowlerService service;

    @Override
    public Session get() {
        return service.getSession();
    }
}

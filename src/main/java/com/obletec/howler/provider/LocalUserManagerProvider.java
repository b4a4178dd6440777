/*
 * Gives Guice the LocalUserManager held by the injected HowlerService, fetched from the service on
 * every get call instead of being stored here.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.user.LocalUserManager;

public class LocalUserManagerProvider implements Provider<LocalUserManager> {

    @Inject 
    private HowlerService service;
    @Override
    public LocalUserManager get(){
        return service.getLocalUserManager();
    }
}

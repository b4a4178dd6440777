package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.message.MessageManager;

/**
 * Returns the MessageManager the service built, so every injection point shares it.
 */
public class MessageManagerProvider implements Provider<MessageManager> {

    @Inject
    private HowlerService service;

    @Override
    public MessageManager get() {
        return service.getMessageManager();
    }
}

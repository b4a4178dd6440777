package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.event.EventReceiver;

/**
 * Returns the EventReceiver the service built, so every injection point shares it.
 */
public class EventReceiverProvider implements Provider<EventReceiver> {

    @Inject
    private HowlerService service;

    @Override
    public EventReceiver get() {
        return service.getEventReceiver();
    }
}

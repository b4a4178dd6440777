/*
 * Gives Guice the EventBus held by the injected HowlerService, asking the service again on every
 * get call.
 */
package com.obletec.howler.provider;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;

public class EventBusProvider implements Provider<EventBus> {

    @Inject
    private HowlerService service;

    @Override
    public EventBus get() {
        return service.getEventBus();
    }

}

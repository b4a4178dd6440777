package com.obletec.howler.event;

/**
 * Base type of the objects posted on the app's EventBus.
 */
public class Event {
}

/*
 * Carries the unrecognised type in its message, as "Unknown event type: " followed by the type.
 */
package com.obletec.howler.event;

public class UnknownEventTypeException extends Exception {

    public UnknownEventTypeException(String type) {
        super("Unknown event type: " + type);
    }
}

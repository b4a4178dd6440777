/*
 * Declares an event type that adds nothing to its Event base.
 */
package com.obletec.howler.event;

public class ForceUpdateEvent extends Event {
}

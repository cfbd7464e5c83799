package com.alnolia.event;

/**
 * Hears the events it registered for with {@link EventCenter}.
 */
public interface EventObserver {
    void onEvent(Object sender, String eventId);
}

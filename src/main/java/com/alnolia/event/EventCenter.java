package com.alnolia.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands an event to the observers registered for its id, on the thread that fires it.
 */
public class EventCenter {

    private static final EventCenter instance = new EventCenter();

    private final Map<String, List<EventObserver>> observers = new ConcurrentHashMap<String, List<EventObserver>>();

    public static EventCenter getInstance() {
        return instance;
    }

    public void register(EventObserver observer, String eventId) {
        List<EventObserver> list = observers.get(eventId);
        if (list == null) {
            list = new CopyOnWriteArrayList<EventObserver>();
            observers.put(eventId, list);
        }
        list.add(observer);
    }

    public void unregister(EventObserver observer, String eventId) {
        List<EventObserver> list = observers.get(eventId);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void fireEvent(Object sender, String eventId) {
        List<EventObserver> list = observers.get(eventId);
        if (list != null) {
            for (EventObserver observer : list) {
                observer.onEvent(sender, eventId);
            }
        }
    }
}

package com.alnolia.phone.cache;

import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.user.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The ticket list last loaded per user, kept while the process lives.
 */
public class TicketListCache {

    private static final TicketListCache instance = new TicketListCache();

    private final Map<String, TicketList> ticketLists = new HashMap<String, TicketList>();

    public static TicketListCache getInstance() {
        return instance;
    }

    public synchronized void saveTicketList(User user, TicketList ticketList) {
        ticketLists.put(user.id, ticketList);
    }
}

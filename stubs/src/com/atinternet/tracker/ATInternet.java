// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

import java.util.HashMap;

/**
 * Holds the trackers by name.
 */
public class ATInternet {

    private static final ATInternet INSTANCE = new ATInternet();

    private final HashMap<String, Tracker> trackers = new HashMap<>();

    public static ATInternet getInstance() {
        return INSTANCE;
    }

    /**
     * The named tracker, created with the given config the first time.
     */
    public synchronized Tracker getTracker(String name, HashMap<String, Object> config) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker(config);
            trackers.put(name, tracker);
        }
        return tracker;
    }
}

/*
 * Keeps a static list of listeners and, on each dispatchEvents call, takes the event API from
 * IAMProxy, asks it for the events of each listener's ID and passes them to that listener in list
 * order.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventDispatcher {

    final static Logger logger = Logger.getLogger(EventDispatcher.class.getName());

    static List<Listener> listeners = new ArrayList<>();
    static EventAPI eventAPI = null;
    
    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void dispatchEvents() {
        eventAPI = IAMProxy.getInstance().getEventAPI();
        try {
            // Failures are caught per event and per listener and logged at WARNING, so one bad
            // event or listener does not stop the rest; the outer catch covers errors from the
            // loop itself, such as a ConcurrentModificationException when addListener runs during
            // a pass.
            for (final Listener listener : listeners) {
                try {
                    List<Event> events = eventAPI.getEvents(listener.getListenerID());
                    logger.log(Level.FINE, "Events receieved are {0}", events);
                    if (events == null) {
                        continue;
                    }
                    for (final Event event : events) {
                        try {
                            listener.listen(event);
                        } catch (Exception e) {
                            logger.log(Level.WARNING, "", e);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "", e);
        }

    }
}

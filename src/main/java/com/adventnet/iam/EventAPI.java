/*
 * Contract for registering, updating and deleting event listeners by ID and fetching the events
 * queued for a listener.
 */
package com.adventnet.iam;

import java.util.List;

public interface EventAPI {

    public boolean registerListener(Listener listener) throws IAMException;

    public List<Event> getEvents(String listener) throws IAMException;

    public boolean updateListener(String listener, String eventList) throws IAMException;

    public boolean deletelistener(String listener) throws IAMException;

}

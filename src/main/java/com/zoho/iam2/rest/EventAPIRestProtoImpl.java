/*
 * Registers listeners as REST resources and returns audit events for them, limiting how often each
 * listener can fetch. A static concurrent map records, per listener id, the time at which a fetch
 * claimed it. getEvents returns null while that claim is younger than the configured cache
 * duration, when another thread claims first, or when the listener was notified within the event
 * interval. All time checks use a clock shifted 20 seconds into the past, and an empty event list
 * is also reported as null.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.Event;
import com.adventnet.iam.EventAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Listener;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.AuditUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAPIRestProtoImpl implements EventAPI {
    
    private static final Logger LOGGER = Logger.getLogger(EventAPIRestProtoImpl.class.getName());
    /**
     * Default for event.interval.ms: the minimum gap of 60 s between a listener's last
     * notification and its next fetch.
     */
    private static final long EVENT_INTERVAL_IN_MS = 60000L;
    /**
     * Maps a listener id to the shifted timestamp at which a fetch claimed it. The entry is
     * removed when that fetch finishes.
     */
    private static Map<String, Long> listenerMap = new ConcurrentHashMap<>();
    
    /**
     * Creates the listener only when no resource exists under its id, so repeated registration
     * returns true without changing anything. Returns false only for a null listener.
     */
    public boolean registerListener(Listener listener) throws IAMException {
        if(listener != null) {
            if(RestProtoUtil.GET(SystemResource.getListenerURI(listener.getListenerID())) == null) {
                SystemResourceProto.Listener listenerProto = SystemResourceProto.Listener.newBuilder().setName(listener.getListenerID()).setResourceTypePattern(listener.getStatementPattern()).build();
                RestProtoUtil.POST(SystemResource.getListenerURI(), listenerProto);
            }
            return true;
        }
        return false;
    }

    public List<Event> getEvents(String listener_id) throws IAMException {
        if(listener_id != null) {
            long currTime = System.currentTimeMillis() - 20000;// 20 secs before now
            // A claim younger than listenerid.cache.duration (default 30 min, 1800000 ms) blocks
            // the call. An older claim is removed only if it still holds the value just read, so a
            // newer claim by another thread survives.
            if(listenerMap.containsKey(listener_id)) {
                Long lisTime = listenerMap.get(listener_id);
                long lisCacheDur = Long.parseLong(AccountsConfiguration.getConfiguration("listenerid.cache.duration", String.valueOf(30 * 60 * 1000)));
                if((lisTime != null) && ((currTime - lisTime) < lisCacheDur)){
                    return null;
                }
                else {
                    listenerMap.remove(listener_id, lisTime);
                }
            }
            SystemResourceProto.Listener lis = (SystemResourceProto.Listener) RestProtoUtil.GET(SystemResource.getListenerURI(listener_id));
            long eventInterval = Long.parseLong(AccountsConfiguration.getConfiguration("event.interval.ms", String.valueOf(EVENT_INTERVAL_IN_MS)));
            // Fetches only if the listener exists and its last notification is at least
            // eventInterval before the shifted time. With the 60000 ms default, a listener last
            // notified at T-70000 and checked at T gives currTime T-20000 and a gap of 50000, so
            // nothing is fetched.
            if((lis != null) && ((currTime - lis.getLastNotifiedTime())) >= eventInterval) {
                // Locks on the interned id, so only calls for the same listener are serialized;
                // listenerMap is a concurrent map shared across threads.
                if(listenerMap.putIfAbsent(listener_id, currTime) != null) {
                    // Another thread claimed this listener after the checks above.
                    return null;
                }
                synchronized(listener_id.intern()) {
                    List<Event> eventList = new ArrayList<>();
                    try {
                        // Load or conversion failures are only logged, and the claim is still
                        // released below. Events that convert to null are dropped.
                        List<AuditResourceProto.ResourceAuditTemplate> ras = AuditUtil.getEvents(listener_id);
                        if(ras != null && ras.size() > 0) {
                            for(AuditResourceProto.ResourceAuditTemplate ra : ras) {
                                Event event = ProtoToZliteUtil.toEvent(listener_id, ra);
                                if(event != null)
                                    eventList.add(event);
                            }
                        }
                    }
                    catch(Exception ex) {
                        LOGGER.log(Level.WARNING, null, ex);
                    }
                    // Releasing the claim leaves the next call limited only by the listener's last
                    // notified time.
                    listenerMap.remove(listener_id);
                    if(eventList.size() > 0) {
                        return eventList;
                    }
                    else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends only the new pattern and an update time. Returns false without making a request when
     * either argument is null.
     */
    public boolean updateListener(String listenerId, String statementPattern) throws IAMException {
        if(listenerId != null && statementPattern != null) {
            SystemResourceProto.Listener listener = SystemResourceProto.Listener.newBuilder().setResourceTypePattern(statementPattern).setLastUpdatedTime(System.currentTimeMillis()).build();
            RestProtoUtil.PUT(SystemResource.getListenerURI(listenerId), listener);
            return true;
        }
        return false;
    }

    /**
     * IAMExceptions pass through unchanged and other exceptions are wrapped as Z101. A null id
     * returns false.
     */
    public boolean deletelistener(String listenerId) throws IAMException {
        try {
            if(listenerId != null){
                return RestProtoUtil.DELETE(SystemResource.getListenerURI(listenerId));
            }
        }
        catch(Exception ex) {
            if(ex instanceof IAMException) {
                throw (IAMException) ex;
            }else{
                throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
            }
        }
        return false;
    }
}

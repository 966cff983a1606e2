// Stand-in for the log client's LogClientThreadLocal: the request id, user, org and custom fields
// of the current thread, which LogAPI adds to each record it writes.
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogClientThreadLocal {
    static final class Info {
        String requestID;
        String userRequestID;
        Object zuid;
        String zoid;
        String ticket;
        String internalIP;
        String forwardedUserAgent;
        final Map<String, Map<String, Object>> customFields = new HashMap<>();
    }

    private static final ThreadLocal<Info> INFO = ThreadLocal.withInitial(Info::new);

    public static void setRequestID(String requestID) {
        INFO.get().requestID = requestID;
    }

    public static String getRequestID() {
        return INFO.get().requestID;
    }

    public static void setUserInfo(String requestID, Object zuid) {
        INFO.get().userRequestID = requestID;
        INFO.get().zuid = zuid;
    }

    public static void setZOID(String zoid) {
        INFO.get().zoid = zoid;
    }

    public static void setZUID(long zuid) {
        INFO.get().zuid = zuid;
    }

    public static void setTicket(String ticket) {
        INFO.get().ticket = ticket;
    }

    public static void setInternalIP(String internalIP) {
        INFO.get().internalIP = internalIP;
    }

    public static void setForwardedUserAgent(String userAgent) {
        INFO.get().forwardedUserAgent = userAgent;
    }

    public static void addCustomField(String type, String name, Object value) {
        INFO.get().customFields.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(name, value);
    }

    public static void removeCustomFields(String type, String[] names) {
        Map<String, Object> fields = INFO.get().customFields.get(type);
        if (fields != null) {
            for (String name : names) {
                fields.remove(name);
            }
        }
    }
}

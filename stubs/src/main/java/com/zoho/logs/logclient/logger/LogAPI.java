// Stand-in for the log client's LogAPI (com.zoho.logs.logclient.logger): writes one structured record of
// the given log type and service, with the thread's request id, to java.util.logging.
package com.zoho.logs.logclient.logger;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogAPI {
    public void log(String type, String service, JSONObject message) {
        JSONObject record = new JSONObject();
        record.put("type", type);
        record.put("service", service);
        record.put("time", System.currentTimeMillis());
        record.putOpt("request_id", LogClientThreadLocal.getRequestID());
        record.put("message", message);
        Logger.getLogger("zlogs." + type).log(Level.INFO, record.toString());
    }
}

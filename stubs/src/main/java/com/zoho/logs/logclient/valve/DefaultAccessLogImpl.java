// Stand-in for the log client's access-log hook (com.zoho.logs.logclient.valve.DefaultAccessLogImpl):
// the host's access-log valve calls endOfRequest at the end of each request, which writes one structured
// access record with the path, operation and the parameters the hook left in request attributes. Subclasses override
// the hooks; these defaults log the plain request URI.
package com.zoho.logs.logclient.valve;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DefaultAccessLogImpl {

    private static final Logger ACCESS = Logger.getLogger("zlogs.access");

    public void endOfRequest(HttpServletRequest request, HttpServletResponse response) {
    }

    public String getPath(HttpServletRequest request) {
        return request.getRequestURI();
    }

    public String getOperationParam(HttpServletRequest request) {
        return null;
    }

    public String getOperationValue(HttpServletRequest request) {
        return null;
    }

    public String getSecurityConfigMethod(HttpServletRequest request) {
        return null;
    }

    public String getResponse(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    public boolean validateTicket(HttpServletRequest request) {
        return true;
    }

    /** Builds the access record of one finished request; null when the ticket is not accepted. */
    public JSONObject buildRecord(HttpServletRequest request, HttpServletResponse response, long time) {
        endOfRequest(request, response);
        if (!validateTicket(request)) {
            return null;
        }
        JSONObject record = new JSONObject();
        record.put("request_uri", getPath(request));
        record.put("method", request.getMethod());
        record.put("status", response.getStatus());
        record.put("time_taken", time);
        record.put("remote_ip", request.getRemoteAddr());
        record.putOpt("request_id", LogClientThreadLocal.getRequestID());
        record.putOpt("config_method", getSecurityConfigMethod(request));
        String operationParam = getOperationParam(request);
        if (operationParam != null) {
            record.put("operation", operationParam + "=" + getOperationValue(request));
        }
        Object params = request.getAttribute("ACCESSLOG_PARAMS_MAP");
        if (params instanceof Map) {
            JSONObject paramJson = new JSONObject();
            ((Map<?, ?>) params).forEach((k, v) -> paramJson.put(String.valueOf(k), v));
            record.put("params", paramJson);
        }
        record.putOpt("stream_content", request.getAttribute("ACCESSLOG_STREAM_CONTENT"));
        Object custom = request.getAttribute("_custom_fields");
        if (custom instanceof Map) {
            record.put("custom_fields", new JSONObject((Map<?, ?>) custom));
        }
        record.putOpt("response", getResponse(request, response));
        return record;
    }

    public void log(HttpServletRequest request, HttpServletResponse response, long time) {
        JSONObject record = buildRecord(request, response, time);
        if (record != null) {
            ACCESS.log(Level.INFO, record.toString());
        }
    }
}

/*
 * Static entry point that forwards tracing events to a caller-supplied TraceManager and echoes
 * them to java.util.logging; it keeps no state besides the logger, so the manager and the enabled
 * flag are passed on every call. Nearly every write is a no-op unless the flag is true and the
 * manager is non-null. A traced method is expected to call startMethodAction first, then
 * addMessageAction or the time actions, and finally endMethodAction or exceptionEndMethodAction so
 * the manager can close the node it opened. The read methods return the manager's stats, HTML,
 * JSON or module timings, and return null or an empty map when they cannot.
 */
package com.zoho.nlp.trace;

import com.zoho.nlp.stats.Stats;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracer {

    private static final Logger LOGGER = Logger.getLogger(Tracer.class.getName());

    public static void updateModuleTimeLog(String moduleName, Long timeLog, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            traceManager.updatedModuleTimeLog(moduleName, timeLog);
        }
    }

    public static void updateStats(String statsKey, Stats stats, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            traceManager.updateStats(statsKey, stats);
        }
    }

    /**
     * Unlike the other methods, this ignores isTracerEnabled and checks only the manager. It
     * returns a shallow copy, so callers can add or remove keys without touching the manager's
     * map, but the Stats values are shared. A null manager, or a map that is not a HashMap (the
     * cast throws and is caught), yields a new empty map.
     */
    public static Map<String, Stats> getStats(TraceManager traceManager, boolean isTracerEnabled) {
        try {
            if (traceManager != null) {
                HashMap<String, Stats> stats = (HashMap<String, Stats>) traceManager.getStats().clone();
                return stats;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while reading stats", e);
        }
        return new HashMap<>();
    }

    /**
     * addToTimeLog is unboxed, so it must not be null. The node is opened before the optional time
     * entry, so that entry is recorded after the start node.
     */
    public static void startMethodAction(String methodID, TraceDataInterface input, TraceDataInterface message, Boolean addToTimeLog, LogTextColor logTextColor, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            LOGGER.log(Level.FINE, "[INP]\t" + methodID + " " + input);
            LOGGER.log(Level.FINE, "[MSG]\t" + methodID + " " + message);

            traceManager.startNode(methodID, input, message);
            if (addToTimeLog) {
                startTimeMethodAction(methodID, logTextColor, traceManager, isTracerEnabled);
            }
        }
    }

    public static void startMethodAction(String methodID, TraceDataInterface input, TraceDataInterface message, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            LOGGER.log(Level.FINE, "[INP]\t" + methodID + " " + input);
            LOGGER.log(Level.FINE, "[MSG]\t" + methodID + " " + message);

            traceManager.startNode(methodID, input, message);
        }
    }

    /**
     * Records a time entry with an empty message and no explicit start or end, marking where a
     * method began in the time log.
     */
    public static void startTimeMethodAction(String methodID, LogTextColor logTextColor, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            traceManager.addTimeMessage(methodID, new StringTrace(""), logTextColor);
        }
    }

    /**
     * startTimeNS and endTimeNS are passed through unchanged; timeNotation tells later readers
     * what unit they are in.
     */
    public static void timeMethodAction(String methodID, TraceDataInterface message, TraceManager traceManager, Long startTimeNS, Long endTimeNS, TimeNotation timeNotation, LogTextColor logTextColor, Boolean includeForPerformanceStats, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            traceManager.addTimeMessage(methodID, message, startTimeNS, endTimeNS, timeNotation, logTextColor, includeForPerformanceStats);
        }
    }

    /**
     * Does not check the flag itself; the calls it delegates to do. When addToTimeLog is true,
     * both times are unboxed and must be non-null. An "End" time entry is written only for a
     * positive span: start 100 and end 250 give 150 and are logged, while equal times give 0 and
     * are skipped. The node is then closed with no message.
     */
    public static void endMethodAction(String methodID, TraceDataInterface output, TraceManager traceManager, Boolean includeForPerformanceStats, Long startTime, Long endTime, TimeNotation timeNotation, Boolean addToTimeLog, LogTextColor logTextColor, boolean isTracerEnabled) {
        if (addToTimeLog) {
            long totalTime = endTime - startTime;
            if (totalTime > 0) {
                timeMethodAction(methodID, new StringTrace("End"), traceManager, startTime, endTime, timeNotation, logTextColor, includeForPerformanceStats, isTracerEnabled);
            }
        }
        endMethodAction(methodID, output, traceManager, null, isTracerEnabled);
    }

    public static void endMethodAction(String methodID, TraceDataInterface output, TraceManager traceManager, TraceDataInterface message, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            LOGGER.log(Level.FINE, "[OUTP]\t" + methodID + " " + output);
            LOGGER.log(Level.FINE, "[MSG]\t" + methodID + " " + message);

            traceManager.endNode(methodID, output, message);
        }
    }

    /**
     * Logs at WARNING rather than FINE, so exception ends appear at ordinary log levels where
     * starts and ends do not.
     */
    public static void exceptionEndMethodAction(String methodID, TraceDataInterface message, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            LOGGER.log(Level.WARNING, "[EXCP]\t" + methodID + " " + message);
            traceManager.exceptionEndNode(methodID, message);
        }
    }

    /**
     * Logged at FINER, one level more verbose than the start and end events.
     */
    public static void addMessageAction(String methodID, TraceDataInterface message, TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            LOGGER.log(Level.FINER, "[MSG]\t" + methodID + " " + message);
            traceManager.addMessage(methodID, message);
        }
    }

    /**
     * Returns null when tracing is off or there is no manager, so callers must check the result.
     */
    public static String[] getHTMLTraceString(TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            return traceManager.toHTMLString();
        }
        LOGGER.log(Level.INFO, "Tracing has been disabled. getHTMLTraceString will not return trace details");
        return null;
    }

    public static String getJSONTraceString(TraceManager traceManager, boolean isTracerEnabled) throws JSONException {
        if (isTracerEnabled && traceManager != null) {
            // The regex matches a single backslash and removes every one from the serialized
            // array; for example, an escaped quote \" in a value becomes a bare ".
            return traceManager.toJSONArray().toString().replaceAll("\\\\", "");
        }
        LOGGER.log(Level.INFO, "Tracing has been disabled. getJSONTraceString will not return trace details");
        return null;
    }

    public static JSONArray getModulesWiseTimeInJSON(TraceManager traceManager, boolean isTracerEnabled) {
        if (isTracerEnabled && traceManager != null) {
            return traceManager.getModulesWiseTimeJSON();
        }
        LOGGER.log(Level.INFO, "Tracing has been disabled. getModulesWiseTimeInJSON will not return trace details");
        return null;
    }

    /**
     * Sums "Total Time" per trimmed "Method ID": entries " parse" with 10 and "parse" with 5 give
     * parse=15. Non-object entries are skipped. A JSON error such as a missing key is caught and
     * logged, and the totals collected up to that point are returned.
     */
    private static Map<String, Long> getModuleWiseTime(TraceManager traceManager, boolean isTracerEnabled) throws JSONException {
        Map<String, Long> moduleWiseTime = new HashMap<>();
        try {
            JSONArray timeStats = getModulesWiseTimeInJSON(traceManager, isTracerEnabled);
            if (timeStats != null) {
                for (int i = 0; i < timeStats.length(); i++) {
                    Object obj = timeStats.get(i);
                    if (obj != null && obj instanceof JSONObject) {
                        JSONObject timeJsonObj = (JSONObject) obj;
                        String module = timeJsonObj.getString("Method ID");
                        Long time = timeJsonObj.getLong("Total Time");
                        if (module != null && time != null) {
                            module = module.trim();
                            if (moduleWiseTime.containsKey(module)) {
                                Long existingTime = moduleWiseTime.get(module);
                                moduleWiseTime.put(module, existingTime + time);
                            } else {
                                moduleWiseTime.put(module, time);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting time stats", e);
        }
        return moduleWiseTime;
    }
}

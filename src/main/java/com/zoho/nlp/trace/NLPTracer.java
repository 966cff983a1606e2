/*
 * Forwards each trace call of the current thread to Tracer, together with the thread's
 * TraceManager and whether tracing is on. Both come from NLPThreadLocal on every call, so nothing
 * is cached here and a thread whose local is closed passes a null manager and a false flag. The
 * overloads differ only in the defaults they fill in: no start or end message, the blue colour, a
 * false performance-stats flag and, in one case, a true time-log flag. appendTimeLog stands apart
 * and writes straight into a caller's JSON array.
 */
package com.zoho.nlp.trace;

import com.zoho.nlp.stats.Stats;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracer bound to the TraceManager of the current request: tracing is on while the thread's
 * NLPThreadLocal is open.
 */
public class NLPTracer {

    /**
     * Tracing is on exactly while the thread's NLPThreadLocal state is true.
     */
    private static boolean isTracerEnabled() {
        return NLPThreadLocal.getState();
    }

    /**
     * When tracing is off the manager is not read at all, and Tracer gets null.
     */
    private static TraceManager traceManager() {
        return isTracerEnabled() ? NLPThreadLocal.getTraceManager() : null;
    }

    /**
     * No start message is passed; Tracer receives null for it.
     */
    public static void startMethodAction(String methodID, TraceDataInterface input) {
        Tracer.startMethodAction(methodID, input, null, traceManager(), isTracerEnabled());
    }

    /**
     * Entries started through this overload are drawn in blue.
     */
    public static void startMethodAction(String methodID, TraceDataInterface input, Boolean addToTimeLog) {
        Tracer.startMethodAction(methodID, input, null, addToTimeLog, LogTextColor.BLUE, traceManager(), isTracerEnabled());
    }

    /**
     * No end message is passed, so only the output is recorded.
     */
    public static void endMethodAction(String methodID, TraceDataInterface output) {
        Tracer.endMethodAction(methodID, output, traceManager(), null, isTracerEnabled());
    }

    /**
     * The caller decides here whether the timed end counts toward the performance stats; the
     * colour is fixed to blue.
     */
    public static void endMethodAction(String methodID, TraceDataInterface output, Boolean includeForPerformanceStats, Long startTime, Long endTime, TimeNotation timeNotation, Boolean addToTimeLog) {
        Tracer.endMethodAction(methodID, output, traceManager(), includeForPerformanceStats, startTime, endTime, timeNotation, addToTimeLog, LogTextColor.BLUE, isTracerEnabled());
    }

    public static void startMethodAction(String methodID, TraceDataInterface input, Boolean addToTimeLog, LogTextColor logTextColor) {
        Tracer.startMethodAction(methodID, input, null, addToTimeLog, logTextColor, traceManager(), isTracerEnabled());
    }

    public static void endMethodAction(String methodID, TraceDataInterface output, TraceDataInterface message) {
        Tracer.endMethodAction(methodID, output, traceManager(), message, isTracerEnabled());
    }

    /**
     * Logs the time between the readings (not counted in the performance stats) and closes the
     * method.
     */
    public static void endMethodAction(String methodID, TraceDataInterface output, Long startTime, Long endTime, TimeNotation timeNotation, Boolean addToTimeLog) {
        // Passing FALSE keeps this timing out of the performance stats that TraceManager gathers
        // from flagged time entries.
        endMethodAction(methodID, output, Boolean.FALSE, startTime, endTime, timeNotation, addToTimeLog);
    }

    public static void endMethodAction(String methodID, TraceDataInterface output, Long startTime, Long endTime, TimeNotation timeNotation) {
        // Same as the overload above, with the time-log flag set to TRUE.
        endMethodAction(methodID, output, Boolean.FALSE, startTime, endTime, timeNotation, Boolean.TRUE);
    }

    /**
     * Delegates with FALSE for the performance-stats flag and keeps the caller's colour.
     */
    public static void endMethodAction(String methodID, TraceDataInterface output, Long startTime, Long endTime, TimeNotation timeNotation, Boolean addToTimeLog, LogTextColor logTextColor) {
        endMethodAction(methodID, output, Boolean.FALSE, startTime, endTime, timeNotation, addToTimeLog, logTextColor);
    }

    public static void endMethodAction(String methodID, TraceDataInterface output, Boolean includeForPerformanceStats, Long startTime, Long endTime, TimeNotation timeNotation, Boolean addToTimeLog, LogTextColor logTextColor) {
        Tracer.endMethodAction(methodID, output, traceManager(), includeForPerformanceStats, startTime, endTime, timeNotation, addToTimeLog, logTextColor, isTracerEnabled());
    }

    /**
     * A timing entry that does not close the method; it is blue and never counted for performance
     * stats.
     */
    public static void timeMethodAction(String methodID, TraceDataInterface message, Long startTime, Long endTime, TimeNotation timeNotation) {
        Tracer.timeMethodAction(methodID, message, traceManager(), startTime, endTime, timeNotation, LogTextColor.BLUE, Boolean.FALSE, isTracerEnabled());
    }

    /**
     * Closes the method as failed, with the message in place of an output.
     */
    public static void exceptionEndMethodAction(String methodID, TraceDataInterface message) {
        Tracer.exceptionEndMethodAction(methodID, message, traceManager(), isTracerEnabled());
    }

    public static void addMessageAction(String methodID, TraceDataInterface message) {
        Tracer.addMessageAction(methodID, message, traceManager(), isTracerEnabled());
    }

    public static void updateStats(String statsKey, Stats stats) {
        Tracer.updateStats(statsKey, stats, traceManager(), isTracerEnabled());
    }

    public static void updatedModuleTimeLog(String moduleName, Long timeLog) {
        Tracer.updateModuleTimeLog(moduleName, timeLog, traceManager(), isTracerEnabled());
    }

    /**
     * Whatever Tracer returns for the current manager; when tracing is off that manager is null.
     */
    public static Map<String, Stats> getStats() {
        return Tracer.getStats(traceManager(), isTracerEnabled());
    }

    public static String[] getHTMLTraceString() {
        return Tracer.getHTMLTraceString(traceManager(), isTracerEnabled());
    }

    /**
     * Adds {"operation": "n ms"} to the time logger when one is given.
     */
    public static void appendTimeLog(Long startTime, Long endTime, String operation, JSONArray timeLogger) {
        // Both times must be non-null, since the subtraction unboxes them; for start 100 and end
        // 250 the entry is {"operation": "150ms"}.
        if (timeLogger != null) {
            timeLogger.put(new JSONObject().put(operation, (endTime - startTime) + "ms"));
        }
    }
}

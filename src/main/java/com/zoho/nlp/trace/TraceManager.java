/*
 * Collects one request's trace as a flat list of nodes, each stored with the nesting depth it had
 * when it was added. A start raises the depth and an end lowers it, so a matched start and end
 * share one depth and everything between them sits one deeper. The same node list feeds the HTML,
 * JSON and text views and the per-module timing JSON, while module times and stats are kept apart
 * and are only read by getTimeStatsJson.
 */
package com.zoho.nlp.trace;

import com.zoho.nlp.stats.Stats;
import com.zoho.nlp.trace.dataholder.AbstractTraceNode;
import com.zoho.nlp.trace.dataholder.EndNode;
import com.zoho.nlp.trace.dataholder.MessageNode;
import com.zoho.nlp.trace.dataholder.StartNode;
import com.zoho.nlp.trace.dataholder.TimeNode;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.Util.NLPTracerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records the trace of one request: the start, message, time and end entries of the traced
 * methods in the order they happen, the per-module times and the collected stats.
 */
public class TraceManager {

    /**
     * nodes and levels are parallel lists: levels.get(i) is the depth at which nodes.get(i) was
     * added, and add is the only method that appends to them.
     */
    private final List<AbstractTraceNode> nodes = new ArrayList<>();
    private final List<Integer> levels = new ArrayList<>();
    private final Map<String, Long> moduleTimeLog = new LinkedHashMap<>();
    private final HashMap<String, Stats> stats = new HashMap<>();
    /**
     * Current nesting depth; it is never below zero.
     */
    private int level = 0;

    private void add(AbstractTraceNode node) {
        nodes.add(node);
        levels.add(level);
    }

    public void startNode(String methodID, TraceDataInterface input, TraceDataInterface message) {
        // The start node takes the outer depth, and the optional message is then placed one level
        // deeper, inside the method.
        add(new StartNode(methodID, input));
        level++;
        if (message != null) {
            add(new MessageNode(methodID, message));
        }
    }

    public void endNode(String methodID, TraceDataInterface output, TraceDataInterface message) {
        if (message != null) {
            add(new MessageNode(methodID, message));
        }
        // The message is added before the depth drops so it stays inside the method; the clamp
        // stops an unmatched end from pushing the depth negative. Start A (0), start B (1), end B
        // (1), end A (0).
        level = Math.max(0, level - 1);
        add(new EndNode(methodID, EndNode.OutputType.NORMAL, output));
    }

    public void exceptionEndNode(String methodID, TraceDataInterface message) {
        // Lowers the depth like a normal end, so a failed method still closes its level.
        level = Math.max(0, level - 1);
        add(new EndNode(methodID, EndNode.OutputType.EXCEPTION, message));
    }

    public void addMessage(String methodID, TraceDataInterface message) {
        add(new MessageNode(methodID, message));
    }

    public void addTimeMessage(String methodID, TraceDataInterface message, LogTextColor logTextColor) {
        add(new TimeNode(methodID, message, logTextColor));
    }

    public void addTimeMessage(String methodID, TraceDataInterface message, Long startTime, Long endTime, TimeNotation timeNotation, LogTextColor logTextColor, Boolean includeForPerformanceStats) {
        add(new TimeNode(methodID, message, startTime, endTime, timeNotation, logTextColor, includeForPerformanceStats));
    }

    /**
     * Adds the time to what the module already logged.
     */
    public void updatedModuleTimeLog(String moduleName, Long timeLog) {
        // Times for the same module add up, e.g. 5 then 7 under "parse" give 12; a null time is
        // rejected by merge, and the linked map keeps modules in the order they first logged.
        moduleTimeLog.merge(moduleName, timeLog, Long::sum);
    }

    public void updateStats(String statsKey, Stats stat) {
        // A later stat under the same key replaces the earlier one.
        stats.put(statsKey, stat);
    }

    public HashMap<String, Stats> getStats() {
        // Returns the live map, so changes made by the caller show up in this manager.
        return stats;
    }

    public String[] toHTMLString() {
        List<String> html = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            // Each node may render to several fragments; all are flattened in node order, each
            // with the node's stored depth.
            for (String part : nodes.get(i).toHTMLString(levels.get(i))) {
                html.add(part);
            }
        }
        return html.toArray(new String[html.size()]);
    }

    public JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < nodes.size(); i++) {
            array.put(nodes.get(i).toString(levels.get(i)));
        }
        return array;
    }

    /**
     * One object per time entry that is marked for performance stats: its method, message and
     * time in milliseconds.
     */
    public JSONArray getModulesWiseTimeJSON() {
        JSONArray array = new JSONArray();
        for (AbstractTraceNode node : nodes) {
            // Only time entries flagged for performance stats are listed; the time is converted to
            // milliseconds from the node's own unit.
            if (node instanceof TimeNode && ((TimeNode) node).isIncludeForPerformanceStats()) {
                TimeNode timeNode = (TimeNode) node;
                JSONObject entry = new JSONObject();
                entry.put("Method ID", timeNode.getMethodID());
                entry.put("Message", timeNode.getMessage());
                entry.put("Total Time", NLPTracerUtil.getTimeInMilliseconds(timeNode.getTimeNotation(), timeNode.getStartTime(), timeNode.getEndTime()));
                array.put(entry);
            }
        }
        return array;
    }

    /**
     * The module times and the stats, as one JSON text.
     */
    public String getTimeStatsJson() {
        JSONObject json = new JSONObject();
        JSONObject modules = new JSONObject();
        for (Map.Entry<String, Long> entry : moduleTimeLog.entrySet()) {
            modules.put(entry.getKey(), entry.getValue());
        }
        json.put("modules", modules);
        JSONObject statsJson = new JSONObject();
        for (Map.Entry<String, Stats> entry : stats.entrySet()) {
            // Each stat is stored as its string form, not as a nested object.
            statsJson.put(entry.getKey(), entry.getValue().getStatsInStr());
        }
        json.put("stats", statsJson);
        return json.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            sb.append(nodes.get(i).toString(levels.get(i))).append("\n");
        }
        return sb.toString();
    }
}

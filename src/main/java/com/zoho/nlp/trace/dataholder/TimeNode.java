/*
 * Trace entry for timing: a method ID, a message, start and end values in a given TimeNotation, a
 * display color, and a flag saying whether the entry counts toward performance stats. The
 * constructors without times set both times to 0 in milliseconds, so the elapsed time is 0 and the
 * entry marks a point rather than a span. HTML rendering delegates unit conversion and markup to
 * NLPTracerUtil and HTMLUtil. The text form instead divides the raw difference by 1,000,000
 * without consulting the notation.
 */
package com.zoho.nlp.trace.dataholder;

import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.TraceDataInterface;
import com.zoho.nlp.trace.Util.NLPTracerUtil;
import com.zoho.nlp.util.HTMLUtil;

public class TimeNode extends AbstractTraceNode {

    private String methodID;

    private TraceDataInterface message;

    private TimeNotation timeNotation;

    private Long startTime;

    private Long endTime;

    private LogTextColor logTextColor;

    private boolean includeForPerformanceStats;

    /**
     * Entries built this way are excluded from performance stats.
     */
    public TimeNode(String methodID, TraceDataInterface message, LogTextColor logTextColor) {
        this(methodID, message, logTextColor, Boolean.FALSE);
    }

    /**
     * includeForPerformanceStats is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public TimeNode(String methodID, TraceDataInterface message, LogTextColor logTextColor, Boolean includeForPerformanceStats) {
        this.methodID = methodID;
        this.message = message;
        startTime = (long) 0;
        endTime = (long) 0;
        this.timeNotation = TimeNotation.MILLI_SECOND;
        this.logTextColor = logTextColor;
        this.includeForPerformanceStats = includeForPerformanceStats;
    }

    /**
     * Times are stored as given in timeNotation's unit; includeForPerformanceStats must be
     * non-null because it is unboxed.
     */
    public TimeNode(String methodID, TraceDataInterface message, Long startTime, Long endTime, TimeNotation timeNotation, LogTextColor logTextColor, Boolean includeForPerformanceStats) {
        this.methodID = methodID;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeNotation = timeNotation;
        this.logTextColor = logTextColor;
        this.includeForPerformanceStats = includeForPerformanceStats;
    }

    public TimeNode(String methodID, TraceDataInterface message, Long startTime, Long endTime, TimeNotation timeNotation, LogTextColor logTextColor) {
        this(methodID, message, startTime, endTime, timeNotation, logTextColor, Boolean.FALSE);
    }

    /**
     * A non-null message must be a StringTrace, or the cast throws ClassCastException. The time
     * cell shows the span converted to milliseconds by NLPTracerUtil according to timeNotation.
     */
    public String[] toHTMLString() {
        String color = NLPTracerUtil.getColorCode(this.logTextColor);

        StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("<li>");

        htmlBuilder.append("<tr><td>");
        htmlBuilder.append(HTMLUtil.getHtmlSpan(this.methodID, color));

        if (this.message != null) {
            StringTrace stringTrace = (StringTrace) this.message;
            htmlBuilder.append(" ").append(HTMLUtil.getHtmlSpan(stringTrace.toString(), color));
        }
        htmlBuilder.append("</td><td>");
        htmlBuilder.append(HTMLUtil.getHtmlSpan(NLPTracerUtil.getTimeInMilliseconds(this.timeNotation, this.startTime, this.endTime) + "", color));
        htmlBuilder.append("</li>");

        return new String[]{htmlBuilder.toString()};
    }

    /**
     * The elapsed time is always divided by 1,000,000 with integer truncation, so it reads as
     * milliseconds only for nanosecond times: start 1,000,000 and end 3,500,000 print 2. Both
     * times must be non-null, because the subtraction unboxes them.
     */
    @Override
    public String toString(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }
        StringBuilder builder = new StringBuilder();

        builder
                .append(sb)
                .append(this.message).append("\t")
                .append(this.methodID).append(" ")
                .append(String.valueOf((this.endTime - this.startTime) / 1000000));

        return builder.toString();
    }

    /**
     * The message is cast with no null check here, so it must be a non-null StringTrace;
     * innerMethodNumber is passed to NLPTracerUtil for the markup.
     */
    @Override
    public String[] toHTMLString(int innerMethodNumber) {
        String htmlTimeLog = NLPTracerUtil.getHtmlString(this.methodID, ((StringTrace) this.message).toString(), this.startTime, this.endTime, this.timeNotation, innerMethodNumber, this.logTextColor);
        return new String[]{htmlTimeLog};
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

    public TimeNotation getTimeNotation() {
        return this.timeNotation;
    }

    public String getMethodID() {
        return methodID;
    }

    public Boolean isIncludeForPerformanceStats() {
        return includeForPerformanceStats;
    }

    /**
     * Throws NullPointerException when the message is null.
     */
    public String getMessage() {
        return this.message.toString();
    }

}

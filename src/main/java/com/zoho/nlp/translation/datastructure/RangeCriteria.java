package com.zoho.nlp.translation.datastructure;

/**
 * A range of a criteria, between a start and an end value, with whether its ends are included.
 */
public abstract class RangeCriteria {

    /**
     * Both ends are included unless set otherwise. TemporalEngine opens them for "after" and
     * "before".
     */
    private IndvCriteria.Interval interval = IndvCriteria.Interval.CLOSED_INTERVAL;

    public IndvCriteria.Interval getInterval() {
        return interval;
    }

    public void setInterval(IndvCriteria.Interval interval) {
        this.interval = interval;
    }
}

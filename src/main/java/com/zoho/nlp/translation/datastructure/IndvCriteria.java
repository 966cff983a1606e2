package com.zoho.nlp.translation.datastructure;

/**
 * One value of a criteria, with whether the value itself is included and how it relates to the
 * column.
 */
public abstract class IndvCriteria {

    public enum Interval {
        OPEN_INTERVAL,
        CLOSED_INTERVAL
    }

    public enum RelCondition {
        EQUAL,
        NOT_EQUAL
    }

    /**
     * A value is included and matched for equality unless a translator sets otherwise.
     */
    private Interval interval = Interval.CLOSED_INTERVAL;
    private RelCondition relCondition = RelCondition.EQUAL;

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    public RelCondition getRelCondition() {
        return relCondition;
    }

    public void setRelCondition(RelCondition relCondition) {
        this.relCondition = relCondition;
    }
}

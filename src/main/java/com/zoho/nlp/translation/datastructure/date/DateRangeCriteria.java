/*
 * Pairs a start and an end date with a range type that says which ends count. Equality and hashing
 * use just those three values, comparing the dates through DateIndvCriteria.equals.
 */
package com.zoho.nlp.translation.datastructure.date;

import com.zoho.nlp.translation.datastructure.RangeCriteria;

import java.util.Objects;

/**
 * A date range: between two dates, from a date on, or up to a date.
 */
public class DateRangeCriteria extends RangeCriteria {

    public enum RangeType {
        BETWEEN,
        FROM,
        TO
    }

    /**
     * Either end may be null. SearchPlugin ignores the start of a TO range and the end of a FROM
     * range, while ReportsPlugin reads whichever ends are present whatever the type.
     */
    private final DateIndvCriteria startDate;
    private final DateIndvCriteria endDate;
    private final RangeType rangeType;

    public DateRangeCriteria(DateIndvCriteria startDate, DateIndvCriteria endDate, RangeType rangeType) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.rangeType = rangeType;
    }

    public DateIndvCriteria getStartDate() {
        return startDate;
    }

    public DateIndvCriteria getEndDate() {
        return endDate;
    }

    public RangeType getRangeType() {
        return rangeType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateRangeCriteria)) {
            return false;
        }
        DateRangeCriteria other = (DateRangeCriteria) obj;
        return Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate) && rangeType == other.rangeType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate, rangeType);
    }

    @Override
    public String toString() {
        // A null range type prints as BETWEEN, so toString does not fail on it; an unset end
        // prints as "null".
        switch (rangeType == null ? RangeType.BETWEEN : rangeType) {
            case FROM:
                return "FROM " + startDate;
            case TO:
                return "TO " + endDate;
            default:
                return "BETWEEN " + startDate + " AND " + endDate;
        }
    }
}

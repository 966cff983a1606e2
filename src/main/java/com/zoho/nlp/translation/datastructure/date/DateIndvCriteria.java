/*
 * Holds the parts of one date or date-time as nullable Integers, so a part the query left out
 * stays apart from a zero. Equality covers those parts plus the interval and relational condition
 * inherited from IndvCriteria. The text form built here is what the reports plugin sends as a
 * dated filter value.
 */
package com.zoho.nlp.translation.datastructure.date;

import com.zoho.nlp.translation.datastructure.IndvCriteria;

import java.util.Objects;

/**
 * One date (or date-time) of a date criteria; a part that the query did not give stays null.
 */
public class DateIndvCriteria extends IndvCriteria {

    /**
     * Granularity of a date.
     */
    public enum DateType {
        YEAR,
        QUARTER,
        MONTH,
        WEEK,
        WEEKDAY,
        DAY,
        HOUR,
        MINUTE,
        SECOND
    }

    /**
     * Null means the query did not name this part. The reports plugin picks a granularity from the
     * first null part, checking year, month, day and hour in that order.
     */
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    private Integer second;

    public DateIndvCriteria() {
    }

    public DateIndvCriteria(Integer year, Integer month, Integer day, Integer hour, Integer minute, Integer second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getMonth() {
        return month;
    }

    public Integer getDay() {
        return day;
    }

    public Integer getHour() {
        return hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public Integer getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateIndvCriteria)) {
            return false;
        }
        DateIndvCriteria other = (DateIndvCriteria) obj;
        return Objects.equals(year, other.year) && Objects.equals(month, other.month) && Objects.equals(day, other.day)
                && Objects.equals(hour, other.hour) && Objects.equals(minute, other.minute) && Objects.equals(second, other.second)
                && getInterval() == other.getInterval() && getRelCondition() == other.getRelCondition();
    }

    @Override
    public int hashCode() {
        // Leaves out the interval and relational condition that equals also compares; objects that
        // are equal still hash alike, because equals is the stricter test.
        return Objects.hash(year, month, day, hour, minute, second);
    }

    /**
     * The date as yyyy-MM-dd HH:mm:ss, leaving out the parts that are not set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (year != null) {
            sb.append(String.format("%04d", year));
        }
        if (month != null) {
            // The separator goes in only after an earlier part, so a date with no year starts with
            // its month or day, e.g. "03-15".
            sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02d", month));
        }
        if (day != null) {
            sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02d", day));
        }
        if (hour != null) {
            // Minute and second print as 00 when missing, but only alongside an hour; without an
            // hour they are not printed at all. Example: 2024, 3, 5, 9 gives "2024-03-05
            // 09:00:00".
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02d:%02d:%02d", hour,
                    minute == null ? 0 : minute, second == null ? 0 : second));
        }
        return sb.toString();
    }
}

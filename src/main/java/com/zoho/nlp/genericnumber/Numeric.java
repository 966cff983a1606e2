/*
 * Declares arithmetic, sign, percentage, division and Double or Long conversion operations over a
 * comparable type T, and makes each Numeric comparable with any other Numeric.
 */
package com.zoho.nlp.genericnumber;

public interface Numeric<T extends Comparable> extends Comparable<Numeric> {

    public abstract T plus(T value);

    public abstract T minus(T value);

    public abstract int signum();

    public abstract Double changeInPercent(T other);

    public abstract Double compositionPercent(T total);

    public abstract Numeric divide(T divisor);

    public abstract Numeric divide(int numbers);

    Double toDouble();

    Long toLong();

}

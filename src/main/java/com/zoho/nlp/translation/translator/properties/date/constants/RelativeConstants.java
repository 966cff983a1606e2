/*
 * Holds four mutable short values, last, next, relativeThis and relativeThisCompleted, with a
 * getter and setter for each. The no-argument constructor fills in fixed defaults, the other
 * constructor takes all four values, and clone gives an independent copy.
 */
package com.zoho.nlp.translation.translator.properties.date.constants;

public class RelativeConstants implements Cloneable {

    public short getLast() {
        return last;
    }

    public void setLast(short last) {
        this.last = last;
    }

    public short getNext() {
        return next;
    }

    public void setNext(short next) {
        this.next = next;
    }

    public short getRelativeThis() {
        return relativeThis;
    }

    public void setRelativeThis(short relativeThis) {
        this.relativeThis = relativeThis;
    }

    public short getRelativeThisCompleted() {
        return relativeThisCompleted;
    }

    public void setRelativeThisCompleted(short thisCompleted) {
        this.relativeThisCompleted = thisCompleted;
    }

    /**
     * These fields are package-private, so code in the same package can read and write them
     * without the accessors.
     */
    short last;
    short next;
    short relativeThis;
    short relativeThisCompleted;

    /**
     * Defaults are last -1, next 1, relativeThis 1 and relativeThisCompleted 0.
     */
    public RelativeConstants() {
        this.last = -1;
        this.next = 1;
        this.relativeThis = 1;
        this.relativeThisCompleted = 0;
    }

    /**
     * The third argument is stored in relativeThis and the fourth in relativeThisCompleted, so
     * callers must pass them in that order.
     */
    public RelativeConstants(short last, short next, short thisIncompleted, short thisCompleted) {
        this.last = last;
        this.next = next;
        this.relativeThis = thisIncompleted;
        this.relativeThisCompleted = thisCompleted;
    }

    /**
     * Object.clone copies each field, and all fields are primitive shorts, so the copy shares no
     * state with the original. CloneNotSupportedException cannot arise because the class
     * implements Cloneable, so the catch only wraps it in InternalError.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

}

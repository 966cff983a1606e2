/*
 * Holds an immutable pair of two values that compares by value, so it can serve as a map or set
 * key.
 */
package com.zoho.nlp.dataholder;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together; equal when both parts are equal, so a pair can be a map key.
 */
public class Pair<F, S> implements Serializable {

    /**
     * Serializes only if both parts are themselves serializable.
     */
    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // Type arguments are erased at run time, so pairs with different declared types but equal
        // parts still count as equal.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // A null part equals only a null part in the same position.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Combines both parts in order, so (a, b) and (b, a) usually hash differently.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

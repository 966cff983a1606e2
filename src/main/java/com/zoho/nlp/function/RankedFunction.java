package com.zoho.nlp.function;

import opennlp.tools.util.Span;

/**
 * A function found for a column, the span of the query it came from and its rank; a window
 * function may be attached on top of it.
 */
public class RankedFunction {

    private String function;
    private Span functionSpan;
    /**
     * Rank and default flag are fixed at construction; only the function and its span can be
     * replaced, and only together.
     */
    private final Double functionRank;
    private final Boolean defaultFunction;
    private String windowFunction;
    private Span windowFunctionSpan;

    /**
     * @param defaultFunction TRUE when the function is the column's own default rather than one
     *                        named in the query
     */
    public RankedFunction(String function, Span functionSpan, Double functionRank, Boolean defaultFunction) {
        this.function = function;
        this.functionSpan = functionSpan;
        this.functionRank = functionRank;
        this.defaultFunction = defaultFunction;
    }

    public String getFunction() {
        return function;
    }

    /**
     * Function and span are replaced together so the span always belongs to the current function.
     */
    public void setFunction(String function, Span functionSpan) {
        this.function = function;
        this.functionSpan = functionSpan;
    }

    public Span getFunctionSpan() {
        return functionSpan;
    }

    public Double getFunctionRank() {
        return functionRank;
    }

    public Boolean isDefaultFunction() {
        return defaultFunction;
    }

    public String getWindowFunction() {
        return windowFunction;
    }

    public Span getWindowFunctionSpan() {
        return windowFunctionSpan;
    }

    /**
     * Window function and its span are set together; both stay null until this is called.
     */
    public void setWindowFunction(String windowFunction, Span windowFunctionSpan) {
        this.windowFunction = windowFunction;
        this.windowFunctionSpan = windowFunctionSpan;
    }

    @Override
    public String toString() {
        // Gives "function/window (rank)", or "function (rank)" when no window function is set.
        return function + (windowFunction != null ? "/" + windowFunction : "") + " (" + functionRank + ")";
    }
}

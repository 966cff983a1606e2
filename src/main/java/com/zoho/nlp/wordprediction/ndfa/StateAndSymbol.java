package com.zoho.nlp.wordprediction.ndfa;

/**
 * A state of a template with the symbol (the words) that leads to it from the previous state;
 * the first state has an empty symbol.
 */
public class StateAndSymbol {

    /**
     * The template state reached; the symbol is the words consumed to reach it from the previous
     * state.
     */
    private final String state;
    private final String symbol;

    public StateAndSymbol(String state, String symbol) {
        this.state = state;
        this.symbol = symbol;
    }

    public String getState() {
        return state;
    }

    public String getSymbol() {
        return symbol;
    }
}

package com.zoho.nlp.wordprediction.ndfa;

/**
 * A template state being checked against a set of NDFA states: NDFAUtil.validateState marks it
 * valid and sets the primary states it stands for (itself, or the state codes listing it).
 */
public class StateWrapper {

    private final String state;
    /**
     * False until it is marked valid against the NDFA states.
     */
    private boolean validState;
    /**
     * Null until set; holds this state itself, or the state codes whose synonym states list it.
     */
    private String[] refinedState;

    public StateWrapper(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public boolean isValidState() {
        return validState;
    }

    public void setValidState(boolean validState) {
        this.validState = validState;
    }

    public String[] getRefinedState() {
        return refinedState;
    }

    public void setRefinedState(String[] refinedState) {
        this.refinedState = refinedState;
    }
}

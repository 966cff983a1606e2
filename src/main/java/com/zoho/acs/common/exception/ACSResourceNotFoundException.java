package com.zoho.acs.common.exception;

/**
 * ACSResourceNotFoundException
 */
public class ACSResourceNotFoundException extends Exception {

    /**
     * Construct the exception with an locale based message.
     * @param msg locale based message
     */
    public ACSResourceNotFoundException(String msg) {
        // This class extends Exception rather than ACSException, so a handler that catches
        // ACSException never receives it.
        super(msg);
    }
}

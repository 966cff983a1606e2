package com.zoho.acs.common.exception;

/**
 * ACSCommunicationException
 */
public class ACSCommunicationException extends ACSException {
    /**
     * Construct the exception with an locale based message.
     * @param msg locale based message
     */
    public ACSCommunicationException(String msg) {
        // Passes the text as is, so a brace or quote in it is shown literally and never read as a
        // format pattern.
        super(msg);
    }
}

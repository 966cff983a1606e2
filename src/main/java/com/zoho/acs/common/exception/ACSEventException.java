package com.zoho.acs.common.exception;

/**
 * Exception for ACSEventException
 */
public class ACSEventException extends ACSException {
    /**
     * Construct the exception with an locale based message.
     * @param msg locale based message
     */
    public ACSEventException(String msg) {
        // Plain message path; the text is kept verbatim with no pattern formatting.
        super(msg);
    }
}

package com.zoho.acs.common.exception;

/**
 * ACSTaskNotFoundException
 */
public class ACSTaskNotFoundException extends ACSException {
    /**
     * Construct the exception with an locale based message.
     * @param msg locale based message
     */
    public ACSTaskNotFoundException(String msg) {
        // Uses the unformatted constructor, so braces in the message text are kept as plain text.
        super(msg);
    }
}

package com.zoho.acs.common.exception;

import java.text.MessageFormat;

/**
 * Super Class for ACS Exceptions
 */
public class ACSException extends Exception {
    /**
     * syntax used for formatting the message.
     */
    private String formatString;
    /**
     * values used in formating the message.
     */
    private String[] values;
    /**
     * flag used to check wheter message needs to be formated.
     */
    private boolean isFormated;

    /**
     * Construct the exception with an locale based message.
     * @param msg locale based message
     */
    public ACSException(String msg) {
        super(msg);
        // getLocalizedMessage returns this text unchanged, because values stays null in this case.
        formatString = msg;
        isFormated = false;
    }

    /**
     * Construct the exception with an message which can be formated with some params.
     * @param msg syntax based locale message
     * @param value1 value for syntax param '0'
     */
    public ACSException(String msg, String value1) {
        // Wraps the single value in an array so that all the value constructors share one
        // formatting path.
        this(msg, new String[]{value1});
    }

    /**
     * Construct the exception with an message which can be formated with some params.
     * @param msg syntax based locale message
     * @param value1 value for syntax param '0'
     * @param value2 value for syntax param '1'
     */
    public ACSException(String msg, String value1, String value2) {
        this(msg, new String[]{value1, value2});
    }

    /**
     * Construct the exception with an message which can be formated with some params.
     * @param msg syntax based locale message
     * @param value1 value for syntax param '0'
     * @param value2 value for syntax param '1'
     * @param value3 value for syntax param '2'
     */
    public ACSException(String msg, String value1, String value2, String value3) {
        this(msg, new String[]{value1, value2, value3});
    }

    /**
     * Construct the exception with an message which can be formated with some params.
     * @param msg syntax based locale message
     * @param values values for syntax params
     */
    public ACSException(String msg, String[] values) {
        // The pattern is applied once here, so a malformed pattern makes MessageFormat throw
        // IllegalArgumentException from the constructor itself.
        super(MessageFormat.format(msg, (Object[])values));
        formatString = msg;
        this.values = values;
        isFormated = true;
    }

    /**
     * Gets locale based message.
     * @return locale based message
     */
    @Override
    public String getLocalizedMessage() {
        if (isFormated) {
            // The message is formatted again on each call from the stored pattern and values, so a
            // later change to the caller's array shows up here.
            return MessageFormat.format(formatString, (Object[])values);
        } else {
            return formatString;
        }
    }
}

/*
 * Declares a class holding only a static logger named after itself.
 */
package com.zoho.pns.api.pdb;

import java.util.logging.Logger;

public class PnsDBIterator {

    private static final Logger LOGGER = Logger.getLogger(PnsDBIterator.class.getName());
}

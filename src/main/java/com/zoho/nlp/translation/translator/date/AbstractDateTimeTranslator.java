package com.zoho.nlp.translation.translator.date;

import com.zoho.nlp.translation.translator.AbstractTranslator;

/**
 * Base of the date and time translators, which fill DateTimeHolders from the date spans of a query.
 */
public abstract class AbstractDateTimeTranslator extends AbstractTranslator {
}

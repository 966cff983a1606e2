package com.zoho.nlp.translation.translator.stringcriteriadetector;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.translation.model.ModelHandler;
import com.zoho.nlp.translation.model.TranslationModelConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

/**
 * Finds the string criteria ("starts with a", "contains b") of a question with the string
 * detector NER model, as DateDetector does for dates.
 */
public class StringCriteriaDetector {

    private static final Logger LOGGER = Logger.getLogger(StringCriteriaDetector.class.getName());

    /**
     * The spans the model tags, other than "other", each with the default dictionary
     * probability; none when the model cannot be had.
     */
    public static Span[] detectStringCriteriaWithDictionaryProbability(String[] tokensArr) {
        List<Span> spans = new ArrayList<>();
        try {
            TokenNameFinderModel model = ModelHandler.getNERModel(TranslationModelConstants.TRANSLATION_STRING_DETECTOR);
            if (model == null) {
                // A missing model gives an empty array, the same as no criteria found.
                return new Span[0];
            }
            // A new finder per call; NameFinderME keeps state and is not safe to share between
            // threads.
            NameFinderME nameFinder = new NameFinderME(model);
            for (Span span : nameFinder.find(tokensArr)) {
                if (!"other".equals(span.getType())) {
                    // The model's own probability is replaced by the dictionary default.
                    spans.add(new Span(span.getStart(), span.getEnd(), span.getType(), DataModelConstants.DEFAULT_DICTIONARY_PROB));
                }
            }
        } catch (NLPException ex) {
            // Only NLPException is caught; other exceptions reach the caller.
            LOGGER.log(Level.SEVERE, "Exception occured while detecting string criteria", ex);
        }
        return spans.toArray(new Span[spans.size()]);
    }
}

/*
 * Holds the symbol priority list and the state-name lists used by the phrase predictor. It also
 * loads the automaton transition table when the class is first initialised.
 */
package com.zoho.nlp.raz.autosuggestion.phrasepredictor.ndfa;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.wordprediction.ndfa.NDFAPhrasePredictorConstants;
import com.zoho.nlp.wordprediction.ndfa.NDFATransitionLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAZNDFAPhrasePredictorConstants implements NDFAPhrasePredictorConstants {

    public static final Logger LOGGER = Logger.getLogger(RAZNDFAPhrasePredictorConstants.class.getName());
    /**
     * Priority order for pickBestSymbol when no candidate overlaps the typed symbol. Earlier
     * entries win, so a choice between "of" and "in" gives "of".
     */
    public static final String[] ORDERED_SYMBOLS = new String[]{",", "and", "of", "by", "wise", "as", "where", "in the", "in", "on", "is", "are", ""};
    public static final String[] MEASURECATEGORY_STARTING_STATES = new String[]{"measurefunction", "datefunction", "measure"};
    public static final String[] DIMENSIONCATEGORY_STARTING_STATES = new String[]{"dimension"};
    public static final String[] TOPBOTCATEGORY_STARTING_STATES = new String[]{"topbottom"};
    public static final String[] POSSIBLE_STATES;
    public static final String[] YETTOBESUPPORTED_STATES;
    public static final String[] POSSIBLE_NDFA_START_STATES;

    static {
        try {
            // Loading happens when this class is first used, including when
            // NDFAPhrasePredictorUtil's static block reads it. A failure is only logged, so
            // initialisation still completes and the arrays below are still assigned.
            NDFATransitionLoader.getNDFA(RAZUtil.getNDFATransitionTablePath());
        } catch (NLPException ex) {
            LOGGER.log(Level.SEVERE, "exception occured while load NDFA transition file", ex);
        }
        POSSIBLE_STATES = new String[]{"measurefunction", "measure", "dimension", "filter", "dimensionfunction", 
            "datefunction", "datefunctiontype2", "datecriteriakey", "stringcriteriakey", "numericcriteriakey", "reporttype", 
            "year", "quarter", "quarter_year", "month_year", "day_month_year", "date", "week", "week_year", "day_year", 
            "weekname", "rangedate", "relativedate", "implicit", "hour", "greater", "lesser", "range", "numericcriteria", "numericfilterfunction", "criteria"};
        // With this list empty, getStateTemplate never returns null.
        YETTOBESUPPORTED_STATES = new String[]{};
        // Start states accepted by convertToStdTemplate. A template whose first state token is not
        // listed here cannot be standardized.
        POSSIBLE_NDFA_START_STATES = new String[]{"measure", "measurefunction", "datefunction", "datefunctiontype2", "dimension", "topbottom"};
    }
}

/*
 * Call refineDateCriteria first and then read the getters. It stores the given tokens and spans up
 * front, so when no token splits, the getters return the inputs unchanged and the refined sentence
 * stays null. Otherwise it rebuilds the token list, joins it into the refined sentence, and tags
 * and chunks it again. For that it uses the passed models, or the ones loaded for the model key
 * when they are null. The instance keeps the results of its last call.
 */
package com.zoho.nlp.translation.translator.date.util;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.translation.ChunkerImpl;
import com.zoho.nlp.translation.core.AggregateNamedEntityRecognizer;
import com.zoho.nlp.translation.model.ModelHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

/**
 * Splits the date words that a query writes together and the models would miss as one token: a
 * number glued to a word ("3months", "last3days", "q1") and two years joined by a hyphen
 * ("2019-2020", read as "2019 to 2020"). When a token is split, the refined sentence is tagged and
 * chunked again with the same models.
 */
public class DateCriteriaRefiner {

    /**
     * Zero-width split points between a digit and a letter in either order: "last3days" becomes
     * "last", "3", "days".
     */
    private static final Pattern GLUED = Pattern.compile("(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)");
    /**
     * Must match the whole token, so "2019-2020" splits but a year pair inside a longer token does
     * not.
     */
    private static final Pattern YEAR_RANGE = Pattern.compile("(\\d{4})-(\\d{4})");
    /**
     * Checked before the glued split so that ordinals such as "21st" stay one token.
     */
    private static final Pattern ORDINAL = Pattern.compile("\\d+(st|nd|rd|th)");

    private boolean originalQueryAltered = false;
    private String refinedSentence;
    private String[] tokens;
    private Span[] nerSpans;
    private Span[] chunkSpans;

    public void refineDateCriteria(Span[] nerSpans, Span[] chunkSpans, String[] tokens, TokenNameFinderModel tokenNameFinder, String nlpModelKey,
            ChunkerModel chunkerModel, HashMap<DictionaryNameFinder, Double> dictionary) throws NLPException {
        this.tokens = tokens;
        this.nerSpans = nerSpans;
        this.chunkSpans = chunkSpans;
        List<String> refinedTokens = new ArrayList<String>();
        for (String token : tokens) {
            Matcher yearRange = YEAR_RANGE.matcher(token);
            if (yearRange.matches()) {
                refinedTokens.add(yearRange.group(1));
                refinedTokens.add("to");
                refinedTokens.add(yearRange.group(2));
            } else if (ORDINAL.matcher(token).matches()) {
                refinedTokens.add(token);
            } else {
                for (String part : GLUED.split(token)) {
                    refinedTokens.add(part);
                }
            }
        }
        // Each token yields at least one part, so an unchanged count means nothing was split and
        // the inputs stand.
        if (refinedTokens.size() == tokens.length) {
            return;
        }
        originalQueryAltered = true;
        this.tokens = refinedTokens.toArray(new String[0]);
        this.refinedSentence = String.join(" ", this.tokens);
        TokenNameFinderModel nerModel = tokenNameFinder != null ? tokenNameFinder : ModelHandler.getNERModel(nlpModelKey);
        // The old spans index the old tokens, so entities are found anew against the split tokens.
        this.nerSpans = new AggregateNamedEntityRecognizer().find(nerModel, dictionary, this.tokens);
        ChunkerModel model = chunkerModel != null ? chunkerModel : ModelHandler.getChunkerModel(nlpModelKey);
        // With no chunker model available, the chunk spans are left empty rather than null.
        this.chunkSpans = model == null ? new Span[0] : new ChunkerImpl().chunk(this.tokens, this.nerSpans, model);
    }

    public boolean isOriginalQueryAltered() {
        return originalQueryAltered;
    }

    public String getRefinedSentence() {
        return refinedSentence;
    }

    public String[] getTokens() {
        return tokens;
    }

    public Span[] getNerSpans() {
        return nerSpans;
    }

    public Span[] getChunkSpans() {
        return chunkSpans;
    }
}

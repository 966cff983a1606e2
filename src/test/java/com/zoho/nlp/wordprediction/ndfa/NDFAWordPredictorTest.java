/*
 * Loads the NDFA transition table once and checks the phrase templates predicted from a partial
 * query. The creamy helper takes the first word of a template as the start state, looks up its
 * transition and asks for the templates that can follow. The tests cover full templates, a
 * template ending in a symbol, partly typed words and cursor positions, the non-creamy form, and a
 * missing table file.
 */
package com.zoho.nlp.wordprediction.ndfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.QueryCursorPos;
import com.zoho.nlp.wordprediction.WordPredictor;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionAlgorithm;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAHolder;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFATransition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NDFAWordPredictorTest {

    private static final String TABLE = "conf/autosuggest/ndfa_transition_table.xml";
    /**
     * The state names passed to each prediction call.
     */
    private static final Set<String> STATES = new HashSet<>(Arrays.asList("measure", "measurefunction", "dimension", "year", "month_year", "criteria"));

    /**
     * Filled once in load and shared by every test; the tests only read it.
     */
    private static NDFAHolder holder;

    @BeforeAll
    static void load() throws Exception {
        // Building a WordPredictor for NDFA loads the table into NDFATransitionLoader.ndfaHolder.
        // The predictor object itself is not kept.
        new WordPredictor(WordPredictionAlgorithm.NDFA, TABLE);
        holder = NDFATransitionLoader.ndfaHolder;
    }

    /**
     * The first word of the template is both the start state and the key into the transition map.
     * Results are kept in the order they are returned.
     */
    private static List<String> creamy(String template, String partial, QueryCursorPos pos) {
        NDFATransition transition = holder.getNDFATransitionMap().get(template.split(" ")[0]);
        PredictedWord[] predicted = NDFAWordPredictor.getCreamyTemplates(template, partial, template.split(" ")[0], transition, STATES,
                holder.getSymbolCodeWiseSynonymSymbols(), holder.getStateCodeWiseSynonymStates(), false, pos);
        return Arrays.stream(predicted).map(PredictedWord::getPredictedWord).collect(Collectors.toList());
    }

    @Test
    void predictsTheNextPhrasesOfATemplate() {
        // "in" is a word of the dc_conn symbol code and "year" a state of the datecriteria code
        List<String> next = creamy("measurefunction of measure in year", null, null);
        // Four follow-up phrases come after "in year": two "by" phrases, one "and" phrase and one
        // sc_conn phrase.
        assertEquals(Arrays.asList("by dimension", "by datefunction", "and datecriteria", "sc_conn criteria"), next);
        // a template ending in a symbol predicts the states that symbol leads to
        assertEquals(Arrays.asList("dimension", "datefunction"), creamy("measure by", null, null));
    }

    @Test
    void creamyFollowsTheWholeTemplateNonCreamyOnlyItsLastState() {
        NDFATransition transition = holder.getNDFATransitionMap().get("measure");
        // "by" leads from measure to dimension or datefunction, never to measure
        PredictedWord[] creamy = NDFAWordPredictor.getCreamyTemplates("measure by measure", null, "measure", transition, STATES,
                holder.getSymbolCodeWiseSynonymSymbols(), holder.getStateCodeWiseSynonymStates(), false, null);
        // The non-creamy form follows only the last state, filtered by the typed "h", with the
        // flag set to true.
        PredictedWord[] nonCreamy = NDFAWordPredictor.getNonCreamyTemplates("measure by measure", "h", "measure", transition, STATES,
                holder.getSymbolCodeWiseSynonymSymbols(), holder.getStateCodeWiseSynonymStates(), true, null);
        // The whole template cannot be followed, so the creamy form returns nothing.
        assertEquals(0, creamy.length);
        // every word of a symbol code that starts with the typed "h", and the codes' optional empty word
        assertArrayEquals(new String[]{"datecriteria", "numericcriteria", "criteria", "having dimension"},
                Arrays.stream(nonCreamy).map(PredictedWord::getPredictedWord).toArray());
        // These predictions come from the table, not from n-grams.
        assertEquals(Boolean.FALSE, nonCreamy[0].isNgramsUsed());
    }

    @Test
    void aPartlyTypedWordKeepsThePhrasesItStarts() {
        // With "wh" typed and the cursor after an equals sign, phrases starting "wh" such as
        // "where dimension" are kept.
        assertTrue(creamy("measure", "wh", QueryCursorPos.QUERY_SUGGESTIONAFTER_EQUAL).contains("where dimension"));
        // With the cursor after a space, a fully typed "by" still yields both "by" phrases.
        assertEquals(Arrays.asList("by dimension", "by datefunction"), creamy("measure", "by", QueryCursorPos.QUERY_ENDS_WITH_SPACE));
    }

    @Test
    void missingTableFails() {
        // A table path that does not exist fails construction with NLPException.
        assertThrows(NLPException.class, () -> new NDFAWordPredictor("conf/autosuggest/no_such_table.xml"));
    }
}

/*
 * Trains a Markov word model from a few phrases written to a temporary file and checks what it
 * predicts. It covers next words for a prefix, backing off to a shorter context, previous-word
 * prediction, and the error raised on a file that is not a model. Each test writes its own corpus
 * and model into the per-test temporary directory.
 */
package com.zoho.nlp.wordprediction.markov;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;
import com.zoho.nlp.wordprediction.markov.datastructure.MarkovModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkovWordPredictorTest {

    /**
     * JUnit supplies a fresh directory for each test, so models never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes one phrase per line and builds the model file through MarkovModel.main(corpus,
     * output). It then loads that file into a new predictor.
     */
    private MarkovWordPredictor train(String... phrases) throws Exception {
        Path corpus = dir.resolve("phrases.txt");
        Files.write(corpus, Arrays.asList(phrases));
        String model = dir.resolve("model.bin").toString();
        MarkovModel.main(new String[]{corpus.toString(), model});
        return new MarkovWordPredictor(model);
    }

    private static String[] words(PredictedWord[] predicted) {
        // Keeps only the predicted text, trimmed of surrounding spaces, so it can be compared with
        // plain strings.
        return Arrays.stream(predicted).map(p -> p.getPredictedWord().trim()).toArray(String[]::new);
    }

    @Test
    void predictsTheNextWordsOfAPrefix() throws Exception {
        MarkovWordPredictor predictor = train("show total sales by region", "show total sales by month", "show total profit by region");
        // Asks for 3 predictions after "show total"; the three phrases seen after it come back in
        // full.
        PredictedWord[] next = predictor.getPredictedWords("show total", WordPredictionType.NEXT_WORD_PREDICTION, 3);
        assertArrayEquals(new String[]{"sales by month", "sales by region", "profit by region"}, words(next));
        // Each prediction carries the query it was made for.
        assertEquals("show total", next[0].getQueryBeforePrediction());
    }

    @Test
    void backsOffToAShorterContextAndPredictsPreviousWords() throws Exception {
        MarkovWordPredictor predictor = train("total sales by region", "average profit by month");
        // "<START> average sales" was never seen: only the last token "sales" is used
        PredictedWord[] next = predictor.getPredictedWords("average sales", WordPredictionType.NEXT_WORD_PREDICTION, false);
        // "by" follows "sales" in the corpus, and a single gram was used to find it.
        assertEquals("by", next[0].getPredictedWord());
        assertEquals(1, next[0].getNoOfGramsUsed());
        assertEquals(false, next[0].isNgramsUsed());

        // "profit" is the word seen before "by month" in "average profit by month".
        PredictedWord[] prev = predictor.getPredictedWords("by month", WordPredictionType.PREV_WORD_PREDICTION, 1);
        assertArrayEquals(new String[]{"profit"}, words(prev));
    }

    @Test
    void unreadableModelFails() throws Exception {
        File notAModel = dir.resolve("empty.bin").toFile();
        // Three arbitrary bytes cannot be read as a model, so the constructor fails with
        // NLPException.
        Files.write(notAModel.toPath(), new byte[]{1, 2, 3});
        assertThrows(NLPException.class, () -> new MarkovWordPredictor(notAModel.getPath()));
    }
}

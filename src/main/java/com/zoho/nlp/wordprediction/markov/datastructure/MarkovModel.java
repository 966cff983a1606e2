package com.zoho.nlp.wordprediction.markov.datastructure;

import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * N-gram Markov model over phrases. Every phrase is tagged "<START> ... <END>", and each context
 * of up to maxOrder tokens keeps the counts of the words that follow it and of the words that
 * precede it. The model is written with Java serialization, the form MarkovWordPredictor reads.
 */
public class MarkovModel implements MarkovModelInterface, Serializable {

    /**
     * Fixed so that stored models still load; an incompatible change to the fields makes older
     * model files fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not checked; with 0 or less the loops store no counts at all.
     */
    private final int maxOrder;
    private final Map<String, Map<String, Integer>> nextWordCounts = new HashMap<>();
    private final Map<String, Map<String, Integer>> prevWordCounts = new HashMap<>();

    public MarkovModel(int maxOrder) {
        this.maxOrder = maxOrder;
    }

    /**
     * Adds one phrase; blank phrases are skipped.
     */
    public void addPhrase(String phrase) {
        // Collapsing runs of whitespace keeps split(" ") below from producing empty tokens.
        String trimmed = phrase.trim().replaceAll("\\s+", " ");
        if (trimmed.isEmpty()) {
            return;
        }
        // With maxOrder 2, "a b" gives next-word counts "<START>"->a, "<START> a"->b, "a"->b,
        // "b"-><END> and "a b"-><END>.
        String[] tokens = ("<START> " + trimmed + " <END>").split(" ");
        for (int i = 0; i < tokens.length; i++) {
            for (int n = 1; n <= maxOrder; n++) {
                // Each context length is counted on its own, so one token adds up to maxOrder
                // entries in each table.
                if (i - n >= 0) {
                    count(nextWordCounts, join(tokens, i - n, i), tokens[i]);
                }
                if (i + n < tokens.length) {
                    // For previous words the context is the n tokens right after position i; "a"
                    // and "a b" both count <START>.
                    count(prevWordCounts, join(tokens, i + 1, i + 1 + n), tokens[i]);
                }
            }
        }
    }

    @Override
    public PredictedWordWithProb[] getPredictedWordWithProb(String context, WordPredictionType wordPredictionType) {
        // The context must equal the stored join exactly: single spaces, same case, and the
        // <START>/<END> markers where they apply.
        Map<String, Integer> counts = (wordPredictionType == WordPredictionType.PREV_WORD_PREDICTION ? prevWordCounts : nextWordCounts).get(context);
        if (counts == null) {
            return null;
        }
        int total = 0;
        for (Integer c : counts.values()) {
            total += c;
        }
        List<PredictedWordWithProb> words = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Counts 3 and 1 give 0.75 and 0.25, each carrying the context total 4 as its query
            // count.
            words.add(new PredictedWordWithProb(entry.getKey(), entry.getValue() / (double) total, total));
        }
        // Equal probabilities are ordered by word, so the result does not depend on HashMap
        // iteration order.
        words.sort((a, b) -> {
            int cmp = Double.compare(b.getProbability(), a.getProbability());
            return cmp != 0 ? cmp : a.getPredictedWord().compareTo(b.getPredictedWord());
        });
        return words.toArray(new PredictedWordWithProb[words.size()]);
    }

    private static void count(Map<String, Map<String, Integer>> table, String context, String word) {
        table.computeIfAbsent(context, k -> new HashMap<>()).merge(word, 1, Integer::sum);
    }

    private static String join(String[] tokens, int start, int end) {
        return String.join(" ", java.util.Arrays.copyOfRange(tokens, start, end));
    }

    /**
     * Builds a model from a phrase file (one phrase a line) and serializes it.
     * Arguments: phrase file, model file, and optionally the largest context length (default 4);
     * or, as TrainNLPModels passes them from a trainingparams.txt, "-data file -model file".
     */
    public static void main(String[] args) throws IOException {
        // In this form only -data and -model are kept; other options are ignored and the max order
        // stays at 4.
        if (args.length > 0 && args[0].startsWith("-")) {
            Map<String, String> options = new HashMap<>();
            for (int i = 0; i + 1 < args.length; i += 2) {
                options.put(args[i], args[i + 1]);
            }
            args = new String[]{options.get("-data"), options.get("-model")};
        }
        if (args.length < 2) {
            System.out.println("Usage: MarkovModel <phrase file> <model file> [max order]");
            return;
        }
        // A non-numeric order throws NumberFormatException before any file is read.
        MarkovModel model = new MarkovModel(args.length > 2 ? Integer.parseInt(args[2]) : 4);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                model.addPhrase(line);
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[1]))) {
            out.writeObject(model);
        }
        System.out.println("Markov model written to " + args[1]);
    }
}

/*
 * Runs TrainNLPModels.main end to end and judges each trained model by using it. main takes four
 * arguments: a conf directory, an output directory (a JUnit temp dir), the trainer-types class
 * name and a source folder of training data. The tests then load the written .bin file with
 * OpenNLP's NameFinderME or with MarkovWordPredictor and assert on what it predicts. One test
 * writes its own brat-style .ann and .txt files to check that annotations are converted into
 * training text before training. leaveTrainingMode resets NLPConstants.isTraining after every
 * test, so a set flag cannot carry over into later tests.
 */
package com.zoho.nlp.training;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.NLPConstants;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;
import com.zoho.nlp.wordprediction.markov.MarkovWordPredictor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrainNLPModelsTest {

    private static final String TRAINER_TYPES = "com.zoho.nlp.raz.training.resources.RAZTrainerTypes";

    @TempDir
    Path models;

    @AfterEach
    void leaveTrainingMode() {
        NLPConstants.isTraining = Boolean.FALSE;
    }

    /**
     * Splits on single spaces, runs the name finder and renders each span as type plus its covered
     * tokens. Span ends are exclusive, so copyOfRange(start, end) is exact: in "sales in march
     * 2007", a month span [2,3) gives "month:march".
     */
    private static String[] find(File model, String sentence) throws Exception {
        String[] tokens = sentence.split(" ");
        Span[] spans = new NameFinderME(new TokenNameFinderModel(model)).find(tokens);
        return Arrays.stream(spans).map(s -> s.getType() + ":" + String.join(" ", Arrays.copyOfRange(tokens, s.getStart(), s.getEnd()))).toArray(String[]::new);
    }

    @Test
    void trainsTheShippedDateCriteriaNERModel() throws Exception {
        String conf = Paths.get("conf").toAbsolutePath().toString();
        // The conf path is made absolute here; the third test passes a relative "conf" instead, to
        // check that main resolves it against the working directory.
        TrainNLPModels.main(new String[]{conf, models.toString(), TRAINER_TYPES, "trainingdata/translation/DateCriteria/ner/"});

        File model = models.resolve("date_criteria_ner.bin").toFile();
        // The model must tag both the month and the year token, and in sentence order, because
        // assertArrayEquals compares position by position.
        assertArrayEquals(new String[]{"month:march", "year:2007"}, find(model, "sales in march 2007"));
    }

    @Test
    void trainsTheAutosuggestMarkovModel() throws Exception {
        String conf = Paths.get("conf").toAbsolutePath().toString();
        TrainNLPModels.main(new String[]{conf, models.toString(), TRAINER_TYPES, "trainingdata/autosuggest/creamy/"});

        MarkovWordPredictor predictor = new MarkovWordPredictor(models.resolve("en-autosuggest-creamy.bin").toString());
        // Asks for a single next-word prediction; each predicted word is trimmed before the
        // comparison so that surrounding spaces do not matter.
        PredictedWord[] next = predictor.getPredictedWords("measurefunction of", WordPredictionType.NEXT_WORD_PREDICTION, 1);
        assertArrayEquals(new String[]{"measure"}, Arrays.stream(next).map(p -> p.getPredictedWord().trim()).toArray());
    }

    @Test
    void trainsFromASourceDirRelativeToTheWorkingDir() throws Exception {
        TrainNLPModels.main(new String[]{"conf", models.toString(), TRAINER_TYPES, "trainingdata/translation/DateCriteria/ner/"});

        assertArrayEquals(new String[]{"month:march", "year:2007"}, find(models.resolve("date_criteria_ner.bin").toFile(), "sales in march 2007"));
    }

    @Test
    void convertsBratAnnotationsBeforeTraining(@TempDir Path src) throws Exception {
        StringBuilder text = new StringBuilder();
        List<String> annotations = new ArrayList<>();
        String[] regions = {"east", "west", "north", "south"};
        // Builds 24 sentences that cycle through four regions and alternate between two templates.
        // Offsets in the .ann lines are character positions in the whole text, so start adds
        // text.length() before the sentence is appended. For i=0, "show sales of " is 14
        // characters, which gives start 14 and the line "T1\tregion 14 18\teast"; each newline
        // shifts later offsets by one.
        for (int i = 0; i < 24; i++) {
            String region = regions[i % 4];
            String sentence = (i % 2 == 0 ? "show sales of " : "profit in ") + region + " region";
            int start = text.length() + sentence.indexOf(region);
            annotations.add("T" + (i + 1) + "\tregion " + start + " " + (start + region.length()) + "\t" + region);
            text.append(sentence).append('\n');
        }
        Path type = Files.createDirectories(src.resolve("ner"));
        Files.write(type.resolve("regions.txt"), text.toString().getBytes("UTF-8"));
        Files.write(type.resolve("regions.ann"), annotations);
        // Fifty iterations with a zero cutoff keep features that are seen only once, which this
        // small data set needs in order to learn the region tag.
        Files.write(type.resolve("params.txt"), Arrays.asList("Iterations=50", "Cutoff=0"));
        // Besides the trainer settings, the data entry names ner/regions.train, the file the
        // conversion must write and the test reads back afterwards.
        Files.write(type.resolve("trainingparams.txt"), Arrays.asList("class=opennlp.tools.cmdline.CLI", "trainer=TokenNameFinderTrainer",
                "lang=en", "encoding=UTF-8", "params=ner/params.txt", "annfile=ner/regions.ann", "txtfile=ner/regions.txt",
                "data=ner/regions.train", "model=regions.bin"));

        TrainNLPModels.main(new String[]{src.toString(), models.toString(), TRAINER_TYPES, "ner"});

        List<String> converted = Files.readAllLines(type.resolve("regions.train"));
        // For i=1, the plain sentence must come back in OpenNLP's name-finder training form, with
        // the annotated word wrapped in START and END tags.
        assertTrue(converted.contains("profit in <START:region> west <END> region"), converted.toString());
        assertArrayEquals(new String[]{"region:north"}, find(models.resolve("regions.bin").toFile(), "show sales of north region"));
    }
}

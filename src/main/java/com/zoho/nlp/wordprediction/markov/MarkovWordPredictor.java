/*
 * Predicts the words that come after or before a query phrase using a Markov model deserialized
 * from a file. The constructor loads the model once, and every lookup then goes through it. A
 * query is optionally wrapped with a <START> or <END> tag and split on spaces, and the longest
 * suffix (next word) or prefix (previous word) that the model knows is used, backing off to
 * shorter ones. Multi-word prediction repeats this step on each earlier result. Template
 * prediction expands phrases breadth-first until the added part is whitelisted. Later steps
 * rewrite the returned PredictedWord objects in place.
 */
package com.zoho.nlp.wordprediction.markov;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.wordprediction.datastructure.PredictedWord;
import com.zoho.nlp.wordprediction.datastructure.WordPredictionType;
import com.zoho.nlp.wordprediction.markov.datastructure.MarkovModelInterface;
import com.zoho.nlp.wordprediction.markov.datastructure.PredictedWordWithProb;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MarkovWordPredictor {

    public static final Logger LOGGER = Logger.getLogger(MarkovWordPredictor.class.getName());

    /**
     * Set only by readAndCreateWordPredictor during construction.
     */
    private MarkovModelInterface markovModelInterface;

    public MarkovWordPredictor(String inputFile) throws NLPException {
        readAndCreateWordPredictor(inputFile);
    }

    /**
     * Predicts noOfWords words by feeding each round's results back as the next round's queries.
     * Only the final round's results are returned, after the original query is stripped from them.
     * With zero rounds the list stays null and an empty array is returned. Each round queries
     * every earlier result, so the number of lookups can multiply with each word.
     */
    public PredictedWord[] getPredictedWords(String query, WordPredictionType wordPredictionType, Integer noOfWords, boolean useSupportingTag) {

        List<PredictedWord> predictedWordList = null;

        if (useSupportingTag) {
            // The query is reassigned here, so the value later given to
            // getStandardizedPredictedWords includes the tag. This is why that method strips
            // "<START> " or " <END>".
            query = getStandardizedPhrase(wordPredictionType, query);
        }

        for (int i = 0; i < noOfWords; i++) {

            List<String> queryList = getWordPredictionQueries(predictedWordList, query, wordPredictionType);

            predictedWordList = new ArrayList<>();

            for (int k = 0; k < queryList.size(); k++) {
                // The tag is passed as false because round-one queries are already tagged and
                // later ones are built from tagged text.
                PredictedWord[] tempPredictedWords = getPredictedWords(queryList.get(k), wordPredictionType, Boolean.FALSE);
                predictedWordList.addAll(Arrays.asList(tempPredictedWords));
            }
        }

        if (predictedWordList != null) {
            // Example: "<START> book a" predicts "flight", then "<START> book a flight" predicts
            // "to". Stripping the original query gives " flight to", with its leading space kept.
            return getStandardizedPredictedWords(predictedWordList, wordPredictionType, query);
        }
        return new PredictedWord[0];
    }

    /**
     * Makes one prediction step with back-off. For next-word prediction of "<START> book a" it
     * tries "<START> book a" (3 grams, full n-gram), then "book a" (2), then "a" (1). For
     * previous-word prediction it tries prefixes, longest first. The first lookup that returns a
     * non-null array ends the search, even if that array is empty.
     */
    public PredictedWord[] getPredictedWords(final String query, WordPredictionType wordPredictionType, boolean useSupportingTag) {
        ArrayList<PredictedWord> predictedWordList = new ArrayList<>();

        String queryParam = query;
        if (useSupportingTag) {
            queryParam = getStandardizedPhrase(wordPredictionType, query);
        }

        String[] queryTokens = getTokenizedQuery(queryParam);
        int queryTokensCount = queryTokens.length;
        if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
            for (int i = 0; i < queryTokens.length; i++) {
                String searchQuery = getSearchQuery(i, queryTokens.length, queryTokens);
                if (searchQuery == null) {
                    break;
                }
                PredictedWordWithProb[] predictedNextWordProbArr = null;
                // A null result means the model has no entry for this n-gram, so the loop drops
                // one more token.
                predictedNextWordProbArr = markovModelInterface.getPredictedWordWithProb(searchQuery, wordPredictionType);
                if (predictedNextWordProbArr != null) {
                    int gramsUsed = getGramsUsed(i, queryTokensCount);
                    boolean isNGramsUsed = isNgramsUsed(queryTokensCount, gramsUsed);
                    // queryParam, not searchQuery, becomes each result's query-before-prediction,
                    // so results carry the whole tagged phrase.
                    predictedWordList.addAll(Arrays.asList(getPredictedWords(queryParam, predictedNextWordProbArr, gramsUsed, isNGramsUsed)));
                    break;
                }
            }
        } else if (wordPredictionType == WordPredictionType.PREV_WORD_PREDICTION) {
            // For "show sales <END>", i = 3 searches the whole phrase with 3 grams. i = 2 searches
            // "show sales" with getGramsUsed(1, 3) = 2.
            for (int i = queryTokens.length; i > 0; i--) {
                String searchQuery = getSearchQuery(0, i, queryTokens);
                if (searchQuery == null) {
                    break;
                }
                PredictedWordWithProb[] predictedPrevWordProbArr = null;
                predictedPrevWordProbArr = markovModelInterface.getPredictedWordWithProb(searchQuery, wordPredictionType);
                if (predictedPrevWordProbArr != null) {
                    int gramsUsed = getGramsUsed(queryTokens.length - i, queryTokensCount);
                    boolean isNGramsUsed = isNgramsUsed(queryTokensCount, gramsUsed);
                    predictedWordList.addAll(Arrays.asList(getPredictedWords(queryParam, predictedPrevWordProbArr, gramsUsed, isNGramsUsed)));
                    break;
                }
            }
        }
        // Empty when no n-gram matched, or when the type is neither next nor previous prediction.
        return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
    }

    // Predicts phrases until they match one of the whitelisted templates
    public PredictedWord[] getPredictedWords(String query, WordPredictionType wordPredictionType, Set<String> whiteListedTemplates, boolean useSupportingTag) throws IOException, FileNotFoundException, ClassNotFoundException {

        // Runs a breadth-first search over phrases, starting from the tagged query. Each polled
        // phrase is extended by one prediction. If the newly added part is a whitelisted template,
        // the phrase stripped of tag and query is recorded; otherwise the extended phrase is
        // queued for further expansion. The search stops when the queue empties or ten results are
        // collected.
        ArrayList<PredictedWord> predictedTemplateList = new ArrayList<>();
        String stdQuery = query;
        if (useSupportingTag) {
            stdQuery = getStandardizedPhrase(wordPredictionType, query);
        }
        Queue<String> predictedWordList = new LinkedList<>();
        predictedWordList.add(stdQuery);
        String predictedWord;
        while ((predictedWord = predictedWordList.poll()) != null) {
            // Trimming matters because the substring offsets in getPredictedPartialPhrase depend
            // on this exact phrase length.
            predictedWord = predictedWord.trim();
            PredictedWord[] predictedWordArr = getPredictedWordsUsingRules(predictedWord, wordPredictionType);
            for (int i = 0; i < predictedWordArr.length; i++) {
                String predictedPartialPhrase = getPredictedPartialPhrase(predictedWordArr[i], predictedWord, wordPredictionType);
                // Example: query "book" is tagged as "<START> book". A prediction "a" gives the
                // full phrase "<START> book a", the partial "a", and the complete "a". If "a" is
                // not whitelisted, "<START> book a" is queued, and a later "flight" gives the
                // complete "a flight".
                String tempWord = getPredictedCompletePhrase(predictedWordArr[i], query, wordPredictionType, useSupportingTag);
                // Because this check runs before enqueueing, no phrase beyond five complete tokens
                // enters the queue, which bounds the search depth. The break also skips the
                // remaining predictions for the current phrase.
                if (getTokens(tempWord).length > 5) {
                    // Stop once the complete phrase grows beyond five tokens
                    break;
                }
                if (whiteListedTemplates.contains(predictedPartialPhrase)) {
                    PredictedWord tempNextPhrase = new PredictedWord(query, tempWord, predictedWordArr[i].getNoOfGramsUsed(),
                            predictedWordArr[i].isNgramsUsed(), predictedWordArr[i].getPredictedWordProb(), predictedPartialPhrase, predictedWordArr[i].getInputQueryCount());
                    predictedTemplateList.add(tempNextPhrase);
                } else {
                    // The queued value is the full extended phrase, tag included, so the next
                    // expansion continues from it.
                    predictedWordList.add(predictedWordArr[i].getPredictedWord());
                }
                if (predictedTemplateList.size() >= 10) {
                    // Stop once ten predictions are collected
                    break;
                }
            }
            // Needed because the inner break only leaves the for loop, and the queue would
            // otherwise keep being polled.
            if (predictedTemplateList.size() >= 10) {
                // Stop once ten predictions are collected
                break;
            }
        }
        return predictedTemplateList.toArray(new PredictedWord[predictedTemplateList.size()]);
    }

    /**
     * boundayEntities serves as the whitelisted template set, with the supporting tag enabled.
     */
    public PredictedWord[] getPredictedWords(String query, WordPredictionType wordPredictionType, Set<String> boundayEntities) throws IOException, FileNotFoundException, ClassNotFoundException {
        return getPredictedWords(query, wordPredictionType, boundayEntities, Boolean.TRUE);
    }

    public PredictedWord[] getPredictedWords(final String query, WordPredictionType wordPredictionType) throws IOException, FileNotFoundException, ClassNotFoundException {
        return getPredictedWords(query, wordPredictionType, Boolean.TRUE);
    }

    public PredictedWord[] getPredictedWords(String query, WordPredictionType wordPredictionType, Integer noOfWords) {
        return getPredictedWords(query, wordPredictionType, noOfWords, Boolean.TRUE);
    }

    /**
     * Splits on single spaces. Leading or doubled spaces yield empty tokens that still count
     * toward the gram numbers.
     */
    private String[] getTokenizedQuery(String currentQuery) {
        return currentQuery.split(" ");
    }

    /**
     * Example: three tokens with the search starting at index 1 gives 2 grams.
     */
    private int getGramsUsed(int startIndex, int totalLength) {
        return totalLength - startIndex;
    }

    /**
     * True only when the whole query matched, not a shortened back-off.
     */
    private boolean isNgramsUsed(int totalLength, int gramsUsed) {
        return (totalLength == gramsUsed);
    }

    /**
     * Wraps the model output into PredictedWord objects, skipping null or empty words. The given
     * query becomes each result's query-before-prediction.
     */
    private PredictedWord[] getPredictedWords(String query, PredictedWordWithProb[] predictedWordWithProbArr, int noOfGramsUsed, boolean isNgramsUsed) {
        List<PredictedWord> predictedWords = new ArrayList<>();
        for (int i = 0; i < predictedWordWithProbArr.length; i++) {
            String pWord = predictedWordWithProbArr[i].getPredictedWord();
            if (pWord != null && !pWord.isEmpty()) {
                PredictedWord p = new PredictedWord(query, predictedWordWithProbArr[i].getPredictedWord(), noOfGramsUsed, isNgramsUsed,
                        predictedWordWithProbArr[i].getProbability(), predictedWordWithProbArr[i].getQueryCount());
                predictedWords.add(p);
            }
        }
        return predictedWords.toArray(new PredictedWord[predictedWords.size()]);
    }

    /**
     * Joins words[start..end) with single spaces by prefixing a space to each word and then
     * dropping the first character. An empty range (start >= end) returns null.
     */
    private static String getSearchQuery(int start, int end, String[] words) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = start; i < end; i++) {
            stringBuilder.append(" ");
            stringBuilder.append(words[i]);
        }
        if (stringBuilder.length() > 0) {
            return (stringBuilder.toString()).substring(1);
        }
        return null;
    }

    /**
     * The file must hold a serialized object whose class implements MarkovModelInterface.
     * Otherwise the cast or the read fails and construction throws.
     */
    private void readAndCreateWordPredictor(String inputFile) throws NLPException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(inputFile));
            markovModelInterface = (MarkovModelInterface) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A read failure is wrapped as MARKOV_EXCEPTION, logged, and rethrown, so no predictor
            // is created without a model.
            NLPException nlpEx = new NLPException(NLPResourceExceptions.MARKOV_EXCEPTION, e);
            LOGGER.log(Level.SEVERE, "Failed while creating AutoSuggest model", nlpEx);
            throw nlpEx;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // A failure to close is only logged, so the model already read is kept and the
                    // constructor succeeds.
                    NLPException nlpEx = new NLPException(NLPResourceExceptions.NLPRESOURCE_EXCEPTION, ex);
                    LOGGER.log(Level.SEVERE, "Unable to close the Object Input Stream", nlpEx);
                }
            }
        }
    }

    // This method changes the predicted word based on the original query. It removes the <START> or <END> tag from the query before prediction.
    private PredictedWord[] getStandardizedPredictedWords(List<PredictedWord> predictedWordList, WordPredictionType wordPredictionType, String orgQuery) {
        // Mutates the PredictedWord objects in the list, then returns them as an array.
        for (PredictedWord predictedWord : predictedWordList) {
            // for next word prediction
            if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {

                // completed Phrase
                String completeQuery = predictedWord.getQueryBeforePrediction() + " " + predictedWord.getPredictedWord();
                // Pattern.quote makes the tag's angle brackets and any other query characters
                // match literally. Only the first occurrence of the original tagged query is
                // removed.
                String predictedPhraseAfterRemovingOrgQuery = completeQuery.replaceFirst(Pattern.quote(orgQuery), "");

                // Changing the predicted word
                predictedWord.setPredictedWord(predictedPhraseAfterRemovingOrgQuery);

                // Changing query before prediction
                predictedWord.setQueryBeforePrediction(orgQuery.replace("<START> ", "").trim());
            } else if (wordPredictionType == WordPredictionType.PREV_WORD_PREDICTION) {
                // completed Phrase
                String completeQuery = predictedWord.getPredictedWord() + " " + predictedWord.getQueryBeforePrediction();
                // Example: the original query is "sales <END>" and the result "show" has the query
                // "sales <END>". The completed phrase "show sales <END>" loses its last 11
                // characters and becomes "show ", trailing space kept.
                String predictedPhraseAfterRemovingOrgQuery = completeQuery.substring(0, completeQuery.length() - orgQuery.length());

                // Changing the predicted word
                predictedWord.setPredictedWord(predictedPhraseAfterRemovingOrgQuery);

                // Changing query before prediction
                predictedWord.setQueryBeforePrediction(orgQuery.replaceAll(" <END>", "").trim());
            }
        }
        return predictedWordList.toArray(new PredictedWord[predictedWordList.size()]);
    }

    /**
     * In the first round (null list) it returns just the query. In later rounds it joins each
     * earlier result's query and predicted word in reading order, skipping results with either
     * part null.
     */
    private List<String> getWordPredictionQueries(List<PredictedWord> predictedWordList, String query, WordPredictionType wordPredictionType) {
        List<String> queryList = new ArrayList<>();
        if (predictedWordList == null) {
            queryList.add(query);
        } else {
            for (PredictedWord predictedWord : predictedWordList) {
                String queryBeforePrediction = predictedWord.getQueryBeforePrediction();
                String tempPredictedWord = predictedWord.getPredictedWord();
                if ((queryBeforePrediction != null) && (tempPredictedWord != null)) {
                    if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
                        queryList.add(queryBeforePrediction + " " + tempPredictedWord);
                    } else {
                        queryList.add(tempPredictedWord + " " + queryBeforePrediction);
                    }
                }
            }
        }

        return queryList;
    }

    /**
     * Predicts one step without re-tagging, then overwrites each result's predicted word with the
     * whole extended phrase. Callers therefore see full phrases, not single words.
     */
    private PredictedWord[] getPredictedWordsUsingRules(String currentPhrase, WordPredictionType wordPredictionType) throws IOException, FileNotFoundException, ClassNotFoundException {
        PredictedWord[] nextWords = getPredictedWords(currentPhrase, wordPredictionType, Boolean.FALSE);
        for (PredictedWord nextWord : nextWords) {

            // completed Phrase
            if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
                nextWord.setPredictedWord(currentPhrase + " " + nextWord.getPredictedWord());
            } else {
                nextWord.setPredictedWord(nextWord.getPredictedWord() + " " + currentPhrase);
            }
        }
        return nextWords;
    }

    /**
     * Any type other than NEXT_WORD_PREDICTION, null included, gets the " <END>" suffix.
     */
    private String getStandardizedPhrase(WordPredictionType wordPredictionType, String phrase) {
        if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
            return "<START> " + phrase;
        } else {
            return phrase + " <END>";
        }
    }

    private String[] getTokens(String template) {
        return template.split(" ");
    }

    /**
     * Returns only the part added to predictedPhrase. For next prediction it skips the phrase and
     * the joining space; for previous prediction it cuts the phrase off the end, and the trim
     * removes the leftover space.
     */
    private String getPredictedPartialPhrase(PredictedWord predictedCompletePhrase, String predictedPhrase, WordPredictionType wordPredictionType) {
        String fullPhrase = predictedCompletePhrase.getPredictedWord();
        String partPhrase;
        if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
            partPhrase = fullPhrase.substring(predictedPhrase.length() + 1);
        } else {
            partPhrase = fullPhrase.substring(0, fullPhrase.length() - predictedPhrase.length());
        }
        return partPhrase.trim();
    }

    /**
     * Strips the original query and, when tagged, the tag, assuming the full phrase starts with
     * "<START> " plus the query or ends with the query plus " <END>". Example: the query "sales"
     * with full phrase "show total sales <END>" (22 characters) drops 11 characters, giving "show
     * total".
     */
    private String getPredictedCompletePhrase(PredictedWord predictedCompletePhrase, String query, WordPredictionType wordPredictionType, boolean useSupportingTag) {
        String fullPhrase = predictedCompletePhrase.getPredictedWord();
        String partPhrase;
        if (wordPredictionType == WordPredictionType.NEXT_WORD_PREDICTION) {
            if (useSupportingTag) {
                partPhrase = fullPhrase.substring(query.length() + "<START> ".length()).trim();
            } else {
                partPhrase = fullPhrase.substring(query.length()).trim();
            }
        } else {
            if (useSupportingTag) {
                partPhrase = fullPhrase.substring(0, fullPhrase.length() - (" <END>".length() + query.length()));
            } else {
                partPhrase = fullPhrase.substring(0, fullPhrase.length() - query.length());
            }
        }
        return partPhrase.trim();
    }

    /**
     * Reads queries line by line from standard input and prints three-word next-word predictions
     * for each line.
     */
    public static void main(String[] args) throws NLPException {
        // Falls back to a fixed model path when no argument is given.
        String modelFile = args.length > 0 ? args[0] : "/home/sampleuser/nlp/models/autosuggest/en-autosuggest-creamy.bin";
        MarkovWordPredictor markovWordPredictor = new MarkovWordPredictor(modelFile);
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String query = scanner.nextLine();
            for (PredictedWord predictedWord : markovWordPredictor.getPredictedWords(query, WordPredictionType.NEXT_WORD_PREDICTION, 3)) {
                System.out.println(predictedWord);
            }
        }
    }

}

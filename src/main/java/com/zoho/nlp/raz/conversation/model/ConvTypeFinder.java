/*
 * Decides whether a tokenised user input is chit-chat or a follow-up by running OpenNLP document
 * categorizers from ConvModelHandler: model 0 for the follow-up type, model 1 for chit-chat.
 * isNonFollowUp and isChitChat each standardize the tokens with a dictionary, score them through
 * getBestCategory and cache the answer in a Boolean field, so later calls skip the model. A
 * category is accepted only at probability 0.5 or above, and getProbability reports the most
 * recent categorization from either check.
 */
package com.zoho.nlp.raz.conversation.model;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.conversation.chitchat.Chat;
import com.zoho.nlp.conversation.chitchat.ChitChatAPI;
import com.zoho.nlp.conversation.resources.ConvModelHandler;
import com.zoho.nlp.dictionary.DictionaryHandler;
import com.zoho.nlp.raz.conversation.ConvActionFinder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.doccat.DocumentCategorizer;
import opennlp.tools.doccat.DocumentCategorizerME;
import opennlp.tools.util.Span;

public class ConvTypeFinder {

    /**
     * Held by reference, so the lowercasing in isChitChat also changes the caller's array.
     */
    private String[] tokens;
    private Span[] spans;
    private Chat chat;
    private double probability;
    /**
     * Null until the first isChitChat call; isNonFollowup is likewise null until the first
     * isNonFollowUp call.
     */
    private Boolean isChitChat;
    private Boolean isNonFollowup;

    private final static Logger LOGGER = Logger.getLogger(ConvTypeFinder.class.getName());

    public ConvTypeFinder() {
        super();
    }
    public ConvTypeFinder(String[] tokens, Span[] spans) {
        super();
        this.tokens = tokens;
        this.spans = spans;
    }
    
    public ConvTypeFinder(String[] tokens) {
        super();
        this.tokens = tokens;
    }

    public Chat getChat() {
        return chat;
    }
    
    public String[] getTokens() {
        return tokens;
    }
    public Span[] getSpans() {
        return spans;
    }
    public double getProbability() {
        return probability;
    }
    
    public enum InputType {
        FOLLOW_UP,
        NON_FOLLOW_UP
    }
    
    public boolean isNonFollowUp() {
        if(isNonFollowup == null) {
            // Throws NullPointerException when the finder was built without spans; a null category
            // counts as a follow-up and gives false.
            Objects.requireNonNull(spans);
            String [] nerModifiedTokens = ConvActionFinder.replaceTokensBySpanType(tokens, spans);
            InputType type = getInputType(nerModifiedTokens);
            isNonFollowup = type != null ? type.equals(InputType.NON_FOLLOW_UP) : false;
        }
        return isNonFollowup;
    }
    
    public boolean isChitChat() throws NLPException {
        if(isChitChat == null) {
            Objects.requireNonNull(tokens);
            // Lowercases in place before classifying, so getTokens returns the lowercased tokens
            // afterwards.
            for(int i=0; i< tokens.length; i++) {
                tokens[i] = tokens[i].toLowerCase();
            }
            Chat type = getChitChat(tokens);
            if(type != null) {
                isChitChat = true;
                chat = type;
            } else {
                isChitChat = false;
            }
        }
        return isChitChat;
    }

    public InputType getInputType(String[] docWords) {
        Objects.requireNonNull(docWords);
        InputType type = null;
        try {
            docWords = ConvActionFinder.getStandardizedTokens(docWords, DictionaryHandler.Type.CONVERSATION_SYNONYM);
            String bestCategory = getBestCategory(docWords, ConvModelHandler.getConvDoccatModels().get(0));
            // A category name that is not an InputType constant makes valueOf throw
            // IllegalArgumentException, which neither catch handles.
            type = bestCategory !=  null? InputType.valueOf(bestCategory) : type;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to get input type", e);
        } catch (NLPException e) {
            LOGGER.log(Level.WARNING, "Failed to get input type", e);
        }
        return type;
    }
    
    public Chat getChitChat(String[] docWords) {
        Objects.requireNonNull(docWords);

        Chat type = null;
        try {
            docWords = ConvActionFinder.getStandardizedTokens(docWords, DictionaryHandler.Type.CONVERSATION_CHITCHAT_SYNONYM);
            String bestCategory = getBestCategory(docWords, ConvModelHandler.getConvDoccatModels().get(1));
            type = bestCategory !=  null ? ChitChatAPI.getChat(bestCategory) : type;
            // Only a matched chat receives the standardized tokens; isChitChat then keeps it in
            // the chat field.
            if(type != null) {
                type.setChatTokens(docWords);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to get Greeting type", e);
        } catch (NLPException e) {
            LOGGER.log(Level.WARNING, "Failed to get Greeting type", e);
        }
        return type;
    }
    
    private String getBestCategory(String[] docWords, DoccatModel doccatModel) {
        DocumentCategorizer doccat = new DocumentCategorizerME(doccatModel);
        double [] aProbs = doccat.categorize(docWords);
        // The best category is taken before sorting because Arrays.sort reorders aProbs in place,
        // which loses the link between index and category.
        String bestCategory = doccat.getBestCategory(aProbs);
        
        Arrays.sort(aProbs);
        // After the ascending sort the last entry is the highest score: probabilities 0.2, 0.7,
        // 0.1 sort to 0.1, 0.2, 0.7 and store 0.7.
        this.probability = (aProbs != null && aProbs.length > 0) ? aProbs[aProbs.length - 1] :  0d; 

        // A score of exactly 0.5 keeps the category; 0.49 returns null, which both callers treat
        // as no match.
        boolean trueMatch = this.probability >= 0.5d;

        return trueMatch ? bestCategory : null;
    }

}

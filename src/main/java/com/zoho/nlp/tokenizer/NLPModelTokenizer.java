package com.zoho.nlp.tokenizer;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

/**
 *  Tokenizer which tokenizes a sentence by using opennlp.tools.tokenize.TokenizerModel from opennlp library and keeps n-gram tokens as whole tokens.
 * 
 * * The sentence is split into tokens by white space.
 * * Tokens covered by the dictionary spans (token positions) are added as they are. They won't be tokenized.
 * * All other tokens are tokenized recursively by opennlp.tools.tokenize.TokenizerModel.
 * * If the tokenizer model cannot be obtained, falls back to WhiteSpaceTokenizer.
 * 
 */
public class NLPModelTokenizer extends Tokenizer {

    private static final Logger LOGGER = Logger.getLogger(NLPModelTokenizer.class.getName());
    
    public NLPModelTokenizer(String sentence, Span[] dictSpans) {
        super(sentence, dictSpans);
    }

    @Override
    public String[] tokenize() 
    {
        TokenizerModel tokenizerModel = null;
        try
        {
             // This uses the separate NEW_TOKENIZER_MODEL, not the model NLPDepModelTokenizer
             // uses.
             tokenizerModel =  TokenizerModelHandler.getNewTokenizerModel();
        } 
        catch (NLPException ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting tokenizerModel", ex);
            //fall back to tokenizer which tokenizes 
            //the sentence by white space and handles dictionary information
            Tokenizer whiteSpaceTokenizer = new WhiteSpaceTokenizer(super.sentence, super.dictSpans);
            // The fallback keeps the dictionary spans, so multi-word entries still come out whole.
            return whiteSpaceTokenizer.tokenize();
        }
        TokenizerME tokenizer = new TokenizerME(tokenizerModel);
        List<String> finalTokens = new ArrayList<>();
        String[] rawTokens = NLPUtil.splitByWhiteSpace(super.sentence);
        Integer start = 0;
        Integer end = null;
        Set<Pair<Integer,Integer>> startEndIndeces = deDuplicateStartEndIndeces(super.dictSpans);
        // The span rules match NLPDepModelTokenizer. Sort spans by start and keep them
        // non-overlapping, with exclusive ends within rawTokens, or tokens are skipped, repeated
        // or out of bounds.
        for(Pair<Integer,Integer> dictSpan : startEndIndeces)
        {            
            end = dictSpan.getFirst();
            for(int intermediate = start;intermediate<end;intermediate++)
            {
                String rawToken = rawTokens[intermediate];
                tokenize(tokenizer, rawToken, finalTokens);
            }
            //the tokens are based on dictionary information passed
            //so they are added 
            int spanStart = dictSpan.getFirst();
            int spanEnd = dictSpan.getSecond();
            for(int i = spanStart;i<spanEnd;i++)
            {
                // Dictionary tokens are copied unchanged and never reach the recursive split.
                finalTokens.add(rawTokens[i]);
            }
            start = dictSpan.getSecond();
        }
        //for the token after the last dictionary span
        for(int intermediate = start;intermediate<rawTokens.length;intermediate++)
        {
            String rawToken = rawTokens[intermediate];
            tokenize(tokenizer, rawToken, finalTokens);
        }
        
        return finalTokens.toArray(new String[finalTokens.size()]);
    }
    
    /**
     * Overloaded method for tokenizing tokens. It also divides sentences into 
     * tokens. For example it divides ABC-DEF into ABC and DEF, then it tokenize
     * the divided tokens.
     * @param tokenizer - tokenizer.
     * @param line - Line to be tokenized.
     * @param tokenizedArr - list to which the tokenized or divided tokens are added.
     */
    private void tokenize(TokenizerME tokenizer, String line, List<String> tokenizedArr){
        
        String[] tokensArr = NLPUtil.splitByWhiteSpace(line);
                
        for (String token : tokensArr) {
            
            // Each whitespace-free piece is passed to the model on its own.
            String[] newTokensArr = tokenizer.tokenize(token);
            
            // if token size greater than 1 we are calling tokenize recursively for individual token.
            if(newTokensArr.length > 1){
                for(int i=0; i < newTokensArr.length; i++){
                    tokenize(tokenizer, newTokensArr[i], tokenizedArr);
                }
            } else {                
                // A single token, or an empty array, ends the recursion for this piece.
                tokenizedArr.addAll(Arrays.asList(newTokensArr));
            }
        }
    }
    
}

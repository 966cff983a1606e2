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
 *
 * Tokenizer which tokenizes a sentence by using opennlp.tools.tokenize.TokenizerModel from opennlp library and keeps n-gram tokens as whole tokens.
 * 
 * * The sentence is split into tokens by white space.
 * * Tokens covered by the dictionary spans (token positions) are added as they are. They won't be tokenized.
 * * All other tokens are tokenized by opennlp.tools.tokenize.TokenizerModel.
 * * If the tokenizer model cannot be obtained, falls back to WhiteSpaceTokenizer.
 * 
 */
public class NLPDepModelTokenizer extends Tokenizer{

    private static final Logger LOGGER = Logger.getLogger(NLPDepModelTokenizer.class.getName());
    
    public NLPDepModelTokenizer(String sentence, Span[] dictSpans) {
        super(sentence, dictSpans);
    }

    @Override
    public String[] tokenize() 
    {
        TokenizerModel tokenizerModel = null;
        try
        {
             tokenizerModel =  TokenizerModelHandler.getTokenizerModel();
        } 
        catch (NLPException ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting tokenizerModel", ex);
            //fall back to tokenizer which tokenizes 
            //the sentence by white space and handles dictionary information
            Tokenizer whiteSpaceTokenizer = new WhiteSpaceTokenizer(super.sentence, super.dictSpans);
            // The fallback receives the same spans, so dictionary tokens stay whole even without a
            // model.
            return whiteSpaceTokenizer.tokenize();
        }
        // Each call builds its own TokenizerME over the shared loaded model.
        TokenizerME tokenizer = new TokenizerME(tokenizerModel);
        List<String> finalTokens = new ArrayList<>();
        String[] rawTokens = NLPUtil.splitByWhiteSpace(super.sentence);
        Integer start = 0;
        Integer end = null;
        // Spans are token indices into rawTokens, and the end index is exclusive. They must come
        // sorted by start and must not overlap. An out-of-order span makes the gap loop run zero
        // times, overlapping spans repeat tokens, and an end past rawTokens.length throws
        // ArrayIndexOutOfBoundsException.
        Set<Pair<Integer,Integer>> startEndIndeces = deDuplicateStartEndIndeces(super.dictSpans);
        for(Pair<Integer,Integer> dictSpan : startEndIndeces)
        {            
            end = dictSpan.getFirst();
            for(int intermediate = start;intermediate<end;intermediate++)
            {
                String rawToken = rawTokens[intermediate];
                // Tokens in the gap before a span go through the model once, without recursion,
                // unlike NLPModelTokenizer.
                String[] tokensAfterTokenization = tokenizer.tokenize(rawToken);
                finalTokens.addAll(Arrays.asList(tokensAfterTokenization));
            }
            //the tokens are based on dictionary information passed
            //so they are added 
            int spanStart = dictSpan.getFirst();
            int spanEnd = dictSpan.getSecond();
            for(int i = spanStart;i<spanEnd;i++)
            {
                finalTokens.add(rawTokens[i]);
            }
            start = dictSpan.getSecond();
        }
        //for the token after the last dictionary span
        for(int intermediate = start;intermediate<rawTokens.length;intermediate++)
        {
            String rawToken = rawTokens[intermediate];
            String[] tokensAfterTokenization = tokenizer.tokenize(rawToken);
            finalTokens.addAll(Arrays.asList(tokensAfterTokenization));
        }
        
        return finalTokens.toArray(new String[finalTokens.size()]);
    }
    
}

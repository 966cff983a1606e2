package com.zoho.nlp.tokenizer;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 *  Tokenizes a sentence using white space as the delimiter
 * * The sentence is split into tokens by NLPUtil.splitByWhiteSpace.
 * * Tokens covered by the dictionary spans (token positions) are added as they are.
 * * All other tokens are split again by white space.
 *
 * 
 */
public class WhiteSpaceTokenizer extends Tokenizer
{

    public WhiteSpaceTokenizer(String sentence, Span[] dictSpans) {
        super(sentence, dictSpans);
    }

    @Override
    public String[] tokenize() 
    {
        List<String> finalTokens = new ArrayList<>();
        String[] rawTokens = NLPUtil.splitByWhiteSpace(super.sentence);
        Integer start = 0;
        Integer end = null;
        Set<Pair<Integer,Integer>> startEndIndeces = deDuplicateStartEndIndeces(super.dictSpans);
        // This class is also the fallback for both model tokenizers, so it must accept the same
        // spans. Spans are sorted by start, non-overlapping, with exclusive ends within rawTokens.
        for(Pair<Integer,Integer> dictSpan : startEndIndeces)
        {            
            end = dictSpan.getFirst();
            for(int intermediate = start;intermediate<end;intermediate++)
            {
                String rawToken = rawTokens[intermediate];
                // Non-dictionary tokens go through splitByWhiteSpace again at the point where the
                // model tokenizers call the model, so the outputs line up.
                String[] tokensAfterTokenization = NLPUtil.splitByWhiteSpace(rawToken);
                finalTokens.addAll(Arrays.asList(tokensAfterTokenization));
            }
            //the tokens are based on dictionary information passed
            //so they are added 
            int spanStart = dictSpan.getFirst();
            int spanEnd = dictSpan.getSecond();
            for(int i = spanStart;i<spanEnd;i++)
            {
                // Dictionary tokens are added unchanged, one per index in the span.
                finalTokens.add(rawTokens[i]);
            }
            start = dictSpan.getSecond();
        }
        //for the token after the last dictionary span
        for(int intermediate = start;intermediate<rawTokens.length;intermediate++)
        {
            String rawToken = rawTokens[intermediate];
            String[] tokensAfterTokenization = NLPUtil.splitByWhiteSpace(rawToken);
            finalTokens.addAll(Arrays.asList(tokensAfterTokenization));
        }
        
        return finalTokens.toArray(new String[finalTokens.size()]);
    }
    
}

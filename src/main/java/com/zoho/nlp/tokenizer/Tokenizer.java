package com.zoho.nlp.tokenizer;

import com.zoho.nlp.dataholder.Pair;

import java.util.LinkedHashSet;
import java.util.Set;

import opennlp.tools.util.Span;

/**
 * Template class for all tokenizer implementation. Class must be extended and the methods must be implemented.
 * Takes sentence and dictionary spans for tokenization
 * 
 */
public abstract class Tokenizer 
{
    protected final String sentence;
    /**
     * Spans index tokens of the whitespace-split sentence, not characters, and their end index is
     * exclusive. A null array throws NullPointerException in deDuplicateStartEndIndeces.
     */
    protected final Span[] dictSpans;
    
    /**
     * Constructor for tokenizer class. The class is abstract, so it cannot be instantiated. Class needs to be extended.
     * @param _sentence
     * @param _dictSpans 
     */
    public Tokenizer(String _sentence, Span[] _dictSpans)
    {
        this.sentence = _sentence;
        this.dictSpans = _dictSpans;
    }
    /**
     * Idea is that extended classes have a standard method declaration to invoke and they specify their tokenizer logic inside the overriden body
     * @return 
     */
    public abstract String[] tokenize();
    /**
     * Method to remove the duplicate spans for easier processing
     * @param spans
     * @return 
     */
    protected Set<Pair<Integer,Integer>> deDuplicateStartEndIndeces(Span[] spans)
    {
        //LinkedHashSet will prevent duplicates
        Set<Pair<Integer,Integer>> startEndIndecesSet = new LinkedHashSet<>();
        for(Span span : spans)
        {
            Integer startIndex = span.getStart();
            Integer endIndex = span.getEnd();
            Pair<Integer,Integer> startEndIndex = new Pair<>(startIndex,endIndex);
            startEndIndecesSet.add(startEndIndex);
        }
        return startEndIndecesSet;
    }
}

/*
 * Utility functions over OpenNLP spans, token arrays and QueryDetails, used by the entity adder,
 * remover and replacer. formSentence turns span arrays into text and getRange turns them into
 * merged ranges. toList gives the mutable list copies that the other classes edit. getUnusedSpans
 * compares a query's NER tags against the spans its entities already hold, and
 * getStandardizedTokens maps tokens through entity-function translations. Every method is static
 * and none keeps state.
 */
package com.zoho.nlp.raz.conversation.util;

import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.util.DataModelProcessorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import opennlp.tools.util.Span;

public class ConvUtil 
{
    /**
     * Joins the tokens from index 0 up to the last span's end, so tokens between spans are kept
     * and tokens after the last span are dropped. When a span starts exactly where the previous
     * one ended, ", " is inserted if both types match and "and " otherwise. Example: tokens
     * [Sales, Profit, Region] with spans [0,1) measure, [1,2) measure and [2,3) other give "sales
     * , profit and region". Null or empty spans give an empty string.
     */
    public static String formSentence(Span[] spans, String[] tokens)
    {
        String sentence = new String();        
        if(spans != null && spans.length > 0 )
        {
            Span prev = spans[0];
            int lastIndex = prev.getEnd();
            sentence += String.join(" ", Arrays.copyOfRange(tokens, 0, lastIndex));
            for(int i = 1; i < spans.length; i++)
            {
                Span span = spans[i];
                int start = span.getStart();
                int end   = span.getEnd();
                String type = span.getType();
                sentence = sentence + " ";
                if( start == prev.getEnd() )
                {
                   if( type != null && prev.getType() != null && type.equals(prev.getType())){
                    sentence += ", ";
                }else{
                    sentence += "and "; 
                }
                }
                sentence += String.join(" ", Arrays.copyOfRange(tokens, lastIndex, end));
                lastIndex   = end;
                prev = span;
            }
        }        
        return sentence.trim().toLowerCase();
    }
    /**
     * Merges spans whose start equals, or is one past, the previous span's end into one untyped
     * span. Example: [0,2), [2,3), [5,6) give [0,3) and [5,6). The list must not be null; an empty
     * list gives an empty result.
     */
    public static List<Span> getRange(List<Span> spans)
    {
        List<Span> entitySpans= new ArrayList<>();
        if (!spans.isEmpty())
        {
            int start = Integer.MAX_VALUE;
            int end   = Integer.MIN_VALUE;
            int prev  = -1;
            for (Span span : spans)
            {
                int spanStart = span.getStart(); 
                int spanEnd   = span.getEnd();
                if (prev == -1 || spanStart == prev || spanStart == prev+1)
                {
                    if (spanStart < start)
                    {
                        start = spanStart;
                    }
                    if (spanEnd > end)
                    {
                        end = spanEnd;
                    }
                }
                else
                {
                    entitySpans.add(new Span(start, end));
                    start = spanStart; 
                    end = spanEnd;     
                }
                prev = spanEnd;
            }
            entitySpans.add(new Span(start, end));
        }
        return entitySpans;
    }
    /**
     * Falls back to an empty [0,0) span when no span has type measure or the array is null. Every
     * span checked before a match must have a non-null type.
     */
    public static Span getFirstMeasureSpan(Span[] spans)
    {
        return toList(spans).stream().filter(span -> span.getType().equals("measure")).findFirst().orElse(new Span(0,0));
    }  
    public static <T> Boolean isEmpty(T[] arr)
    {
        return (arr != null) ? (arr.length == 0) : true ;
    }
    /**
     * Returns a mutable ArrayList copy, which the adder and remover rely on when they insert into
     * or clear ranges of the result. A null array, or any other exception, yields an empty list.
     */
    public static<T> List<T> toList(T[] entries)
    {
        try 
        {
            List<T> listEntries = new ArrayList<>();
            listEntries.addAll(Arrays.asList(entries));
            return listEntries;
        } 
        catch (Exception e)
        {
            return new ArrayList<>();
        }
    }
    /**
     * Lowercases both arrays in place, so the caller's arrays are changed, then compares their
     * stemmed forms element by element. If either array is null, the result is true only when both
     * are null.
     */
    public static Boolean isEqual(String[] xEntries, String[] yEntries)
    {
        if(xEntries != null && yEntries != null)
        {
            for(int i = 0; i < xEntries.length; i++)
            {
                xEntries[i] = xEntries[i].toLowerCase();
            }
            for(int i = 0; i < yEntries.length; i++)
            {
                yEntries[i] = yEntries[i].toLowerCase();
            }
            String[] xTokens = DataModelProcessorUtil.getStemmedTokens(xEntries);
            String[] yTokens = DataModelProcessorUtil.getStemmedTokens(yEntries);
            return Arrays.equals(xTokens, yTokens);
        }
        return Arrays.equals(xEntries, yEntries);
    }
    /**
     * Returns the NER tags whose start offset is not the start of any span held by an entity of
     * the query. Matching is by start only, so a tag that shares a start with a used span counts
     * as used even if its end differs.
     */
    public static Span[] getUnusedSpans(QueryDetails qd)
    {
        List<Span> usedSpans = new ArrayList<>();
        applyForAllQDSpans(qd, span->usedSpans.add(span));
        List<Span> allSpans = toList(qd.getNERTags());        
        Set<Integer> foundSpansSet   = usedSpans.stream()
                                                .filter(t->t!=null)
                                                .map(Span::getStart)
                                                .collect(Collectors.toSet());
        Predicate<Span> p = e -> !foundSpansSet.contains(e.getStart());
        List<Span> matched = allSpans.stream()
                                     .filter(p)
                                     .collect(Collectors.toList());
        Span[] unUsedSpans = new Span[matched.size()];  
        return matched.toArray(unUsedSpans);
    }
    public static void applyForAllQDSpans(QueryDetails qd,Consumer<Span> c)
    {
        applyForAllQDSpansOfEntity(qd, c);
    }
    public static void applyForAllQDSpans(QueryDetails qd,BiConsumer<Span,QDEntityInfo> c)
    {
        applyForAllQDSpansOfEntity(qd, c);
    }
    private static<T> void applyForAllQDSpansOfEntity(QueryDetails qd, T c)
    {
        qd.stream().forEach(entity->
        {
            if(entity!=null)
            {
                entity.getSpans().forEach(span->applySpanAndEntity(c,span,entity));
            }
        });
    }
    /**
     * Dispatches on the callback's runtime type: a Consumer gets just the span, and anything else
     * is cast to BiConsumer and gets the span with its entity.
     */
    @SuppressWarnings("unchecked")
    private static <T> void applySpanAndEntity(T c, Span span, QDEntityInfo entity)
    {
        if(c instanceof Consumer)
        {
            ((Consumer<Span>)c).accept(span);
        }
        else
        {
            ((BiConsumer<Span,QDEntityInfo>)c).accept(span,entity);
        }
    }
    public static String[][] getStandardizedTokens(String[][] tokens)
    {
        String[][] stdTokensArr = null;
        if(tokens != null)
        {
            stdTokensArr = new String[tokens.length][];
            for (int i = 0; i < tokens.length; i++)
            {
                stdTokensArr[i] = getStandardizedTokens(tokens[i]);
            } 
        }
        return stdTokensArr;
    }
    public static String[] getStandardizedTokens(String[] tokens)
    {
        String[] stdTokens = null;
        if(tokens != null)
        {
            stdTokens = new String[tokens.length];
            for (int i = 0; i < tokens.length; i++)
            {
                stdTokens[i] = getStandardizedToken(tokens[i]);
            }  
        }
        return stdTokens;
    }                    
    /**
     * Uses the first translation that EntityFunction returns for the token, or the token itself
     * when there is none. The array overloads map each element and return null for null input.
     */
    public static String getStandardizedToken(String token)
    {
        Iterator<String> it = EntityFunction.getTranslatedFunctions(token).iterator();
        return it.hasNext() ? it.next() : token;
    }
}

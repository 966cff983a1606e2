/*
 * Inserts new tokens into a query's tokenized sentence and adds a matching NER tag, shifting the
 * existing tags and passing the insertion to QDModifier. An instance holds the query and a cursor,
 * indexToAdd. Each addSpan or addSpans call advances the cursor to the end of what it inserted, so
 * successive calls place their tokens one after another. The static add does the actual edit on
 * copies of the tokens and tags.
 */
package com.zoho.nlp.raz.conversation.util;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class QDEntityAdder 
{
    QueryDetails queryDetails;
    int indexToAdd;

    public QDEntityAdder(QueryDetails queryDetails,int indexToAdd)
    {
        this.queryDetails = queryDetails;
        this.indexToAdd = indexToAdd;
    }

    public QueryDetails getQueryDetails() 
    {
        return queryDetails;
    }

    public void setQueryDetails(QueryDetails queryDetails) 
    {
        this.queryDetails = queryDetails;
    }

    public int getIndexToAdd() 
    {
        return indexToAdd;
    }

    public void setIndexToAdd(int indexToAdd) 
    {
        this.indexToAdd = indexToAdd;
    }

    /**
     * Inserts each span's row of tokens, tokens[i], at the cursor in order, so tokens needs at
     * least as many rows as spans. The repositioned spans go to the setter and the advanced cursor
     * is returned. With null spans or tokens nothing changes.
     */
    public int addSpans(Span[] spans, String[][] tokens, Consumer<Span[]> spansSetter)
    {
        if(spans!=null && tokens!=null)
        {
            int i = 0;
            Span[] fSpans = new Span[spans.length];
            for (Span fSpan : spans)
            {
                fSpan = addSpan(queryDetails, fSpan, tokens[i], indexToAdd);
                indexToAdd  = fSpan.getEnd();
                fSpans[i++] = fSpan;
            }
            spansSetter.accept(fSpans);
        }
        return indexToAdd;
    }
    public int addSpan(Span span,String[] tokens, Consumer<Span> spanSetter)
    {
        if(span!=null && tokens!=null && tokens.length>0)
        {
            span = addSpan(queryDetails, span,tokens,getIndexToAdd());
            spanSetter.accept(span);
            indexToAdd = span.getEnd();
        }
        return indexToAdd;
    }
       //Add new tokens and update all tag locations which are affected by it
    public static Span addSpan(QueryDetails qd, Span span, String[] tokens, int indexToAppend)
    {
        int tokenLen = tokens.length;
        String[] orgTokens = qd.getSentence().getTokensAfterTokenization();
        int qdTokLen   = orgTokens!=null ? orgTokens.length:0;
        // An index past the sentence's end is clamped so the tokens are appended. Example: with 5
        // tokens, index 8 and 2 new tokens, the span comes back as [5,7) with the original type
        // and probability.
        indexToAppend = indexToAppend > qdTokLen ? qdTokLen : indexToAppend;
        int start = indexToAppend;
        int end = start + tokenLen;
        Span[] spans = new Span[]{span};
        add(qd, spans, tokens, indexToAppend);
        return new Span(start,end,span.getType(),span.getProb());
    }
    public static QueryDetails add(QueryDetails qd, Span[] spans, String[] tokens, int indexToAppend)
    {
        try
        {
            List<String> tokensToAppend = ConvUtil.toList(tokens);
            int totTokens = tokensToAppend.size();
            List<String> resultTokenList = ConvUtil.toList(qd.getSentence().getTokensAfterTokenization());
            List<Span> resultSpanList = ConvUtil.toList(qd.getNERTags());
            // Each span inserts the same tokens at the advancing cursor, and QDModifier gets the
            // index and the count. The tokens and tags are written back only after the loop, so an
            // exception thrown inside it is logged without them being written.
            for(Span span:spans)
            {
                resultTokenList.addAll(indexToAppend, tokensToAppend);
                QDModifier  qDModifier = new QDModifier(qd,Action.ADD,indexToAppend,totTokens);
                qDModifier.modifyQueryDetails();
                resultSpanList = addNERSpan(resultSpanList,span, indexToAppend, indexToAppend + totTokens);
                indexToAppend +=totTokens;
            }
            Collections.sort(resultSpanList,(a,b)->a.getStart()-b.getStart());
            Span[] spanArr = new Span[resultSpanList.size()];
            String[] tokenArr = new String[resultTokenList.size()];
            qd.setNERTags(resultSpanList.toArray(spanArr));
            Sentence sentence = qd.getSentence(); 
            sentence.setTokensAfterTokenization(resultTokenList.toArray(tokenArr));
        }
        catch (Exception e)
        {
            Logger.getLogger(QDEntityAdder.class.getName()).log(Level.WARNING,null,e);
        }
        return qd;
    }    
    private static List<Span> addNERSpan(List<Span> resultSpanList, Span spanToAppend, int start, int end)
    {
        // Existing tags are shifted before the new tag is appended, so the new tag is not shifted
        // too. The new tag carries only the type, and add sorts the list by start afterwards.
        int totSpans = resultSpanList.size();
        int tokensToBeAdded = end-start;
        for(int i = 0; i < totSpans; i++)
        {
            Span modifiedSpan = modifySpanRangeAfterAdd(resultSpanList.get(i),start,tokensToBeAdded);
            resultSpanList.set(i, modifiedSpan);
        }
        resultSpanList.add(totSpans,new Span(start,end,spanToAppend.getType()));
        return resultSpanList;
    }
    /**
     * Spans starting at or after index move right by tokensAdded with their length kept, so new
     * tokens go in front of a span that starts at index. Example: [3,5) with index 2 and 2 tokens
     * becomes [5,7).
     */
    public static Span modifySpanRangeAfterAdd(Span span,int index,int tokensAdded)
    {
        if( span == null || (span!=null && span.getStart() < index))
        {
            return span;
        }
        int ts = span.getStart()+tokensAdded;
        int te = ts+(span.getEnd()-span.getStart());
        return new Span(ts,te,span.getType(),span.getProb());
    }
}

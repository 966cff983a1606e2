/*
 * Deletes token ranges from a query's tokenized sentence, drops the NER tags lying inside each
 * range, shifts later tags left and passes the removed range to QDModifier. removeSpans works
 * through a local copy of the given spans from front to back. It runs removeNERSpans on that copy
 * too, so the remaining spans follow the shrinking sentence.
 */
package com.zoho.nlp.raz.conversation.util;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.Sentence;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class QDEntityRemover 
{
    QueryDetails queryDetails;

    public QueryDetails getQueryDetails() 
    {
        return queryDetails;
    }

    public void setQueryDetails(QueryDetails queryDetails)
    {
        this.queryDetails = queryDetails;
    }

    public QDEntityRemover(QueryDetails queryDetails)
    {
        this.queryDetails = queryDetails;
    }
    /*Remove all spans tag inside the specified span also 
    * When the underlying tokens of spans have multiple spans*/
    public void removeSpans(Span[] spans)
    {
        // The first pass, with -1 and -1, removes nothing, since every OpenNLP span ends at or
        // after 0. Each later pass drops from the copy the spans inside the range just removed and
        // shifts the rest. The loop stops when the copy is empty or after 1000 removals.
        int start = -1;
        int end   = -1;
        if(spans != null)
        {
            int counter = 0;
            int limit   = 1000;
            while((spans = removeNERSpans(spans, start, end)).length > 0 && counter++ < limit)
            {
                start = spans[0].getStart();
                end   = spans[0].getEnd();
                remove(queryDetails, start, end);
            }
        }
    }
    public void removeSpan(Span span)
    {
        if(span!=null)
        {
            remove(queryDetails, span.getStart(), span.getEnd());
        }
    }
    private void remove(QueryDetails qd,int start,int end)
    {
        try
        {
            Sentence sentence = qd.getSentence();
            List<String> tokenList = ConvUtil.toList(sentence.getTokensAfterTokenization());
            // The list is a copy, so a range outside the sentence throws here before anything is
            // written, and the exception is logged.
            tokenList.subList(start, end).clear();
            String[] tokenArr = new String[tokenList.size()];
            sentence.setTokensAfterTokenization(tokenList.toArray(tokenArr));
            
            Span[] spanArr = removeNERSpans(qd.getNERTags(),start,end);
            qd.setNERTags(spanArr);
            
            // QDModifier receives the start and end of the range, whereas the adder passes an
            // index and a count.
            QDModifier  qDModifier = new QDModifier(qd,Action.REMOVE,start,end);
            qDModifier.modifyQueryDetails();
        }
        catch(Exception e)
        {
            Logger.getLogger(QDEntityRemover.class.getName()).log(Level.WARNING,null,e);
        }
    } 
    /**
     * Only the first run of consecutive spans lying within start and end is removed, and the spans
     * after it are shifted. Example: [0,1), [2,3), [3,4), [5,6) with range 2 to 4 give [0,1),
     * [3,4).
     */
    private Span[] removeNERSpans(Span[] nerSpans,int start,int end)
    {
        List<Span> spanList = ConvUtil.toList(nerSpans);
        int spans = spanList.size();
        for(int i = 0; i < spans; i++)
        {
            Span span = spanList.get(i);
            int st    = span.getStart();
            int ed    = span.getEnd();
            if(st < start  || ed > end)
            {
                continue;
            }
            int index = i;
            while(i < spans)
            {
                if( (span = spanList.get(i))==null || span.getStart() < start || span.getEnd() > end)
                {
                    break;
                }
                i++;
            }
            //Update the span indexes after removed index
            int j = i;
            while(j < spans)
            {
                Span temp = spanList.get(j);
                temp      = modifySpanRangeAfterRemove(temp, start, end);
                spanList.set(j,temp);
                j++;
            }
            j = index;
            while(j < i)
            {
                spanList.remove(index);
                j++;
            }
            break;
        }
        Span[] spanArr = new Span[spanList.size()];
        return spanList.toArray(spanArr);
    }
    /**
     * Spans starting at or after end move left by end minus start. Example: removing [2,4) turns
     * [5,7) into [3,5).
     */
    public static Span modifySpanRangeAfterRemove(Span span,int start,int end)
    {
        if( span == null  || (span.getStart() < end) )
        {
            return span;
        }
        int ts = span.getStart() - (end - start);
        int te = ts+(span.getEnd()-span.getStart());
        return new Span(ts,te,span.getType(),span.getProb());
    }
}

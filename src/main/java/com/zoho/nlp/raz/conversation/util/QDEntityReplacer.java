/*
 * Swaps one entity's spans and tokens in a query for another's. It removes the previous entity's
 * tokens and inserts the current entity's tokens where they started. The getter functions pick
 * which span and token fields of the two QDEntityInfo objects are used, and the setters receive
 * the results.
 */
package com.zoho.nlp.raz.conversation.util;

import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import opennlp.tools.util.Span;

public class QDEntityReplacer
{
    QueryDetails queryDetails;
    QDEntityInfo prevEntityInfo;
    QDEntityInfo currEntityInfo;
    public QDEntityReplacer(QueryDetails queryDetails, QDEntityInfo prevEntityInfo,
        QDEntityInfo currEntityInfo) 
    {
        this.queryDetails = queryDetails;
        this.prevEntityInfo = prevEntityInfo;
        this.currEntityInfo = currEntityInfo;
    }
    public QueryDetails getQueryDetails() 
    {
        return queryDetails;
    }
    public void setQueryDetails(QueryDetails queryDetails) 
    {
        this.queryDetails = queryDetails;
    }
    public QDEntityInfo getPrevEntityInfo() 
    {
        return prevEntityInfo;
    }
    public void setPrevEntityInfo(QDEntityInfo prevEntityInfo) 
    {
        this.prevEntityInfo = prevEntityInfo;
    }
    public QDEntityInfo getCurrEntityInfo() 
    {
        return currEntityInfo;
    }
    public void setCurrEntityInfo(QDEntityInfo currEntityInfo) 
    {
        this.currEntityInfo = currEntityInfo;
    }
    public <T> void replaceSpansAndTokens(Function<T,String[][]> tokensGetter,Function<T,Span[]> spansGetter,
            BiConsumer<String[][],Span[]> spansWithtokenSetter,Consumer<Span[]> spansSetter)
    {
        String[][] prevTokens = tokensGetter.apply((T)prevEntityInfo);
        String[][] currTokens = tokensGetter.apply((T)currEntityInfo);
        Span[] prevSpans = spansGetter.apply((T)prevEntityInfo);
        Span[] currSpans = spansGetter.apply((T)currEntityInfo);
        // The insertion point is fixed before removal, from the first previous span or else the
        // previous entity's own span. Once the old tokens are gone, the new ones fill the same
        // place, so remove must run before add.
        int indexToAdd = !ConvUtil.isEmpty(prevSpans) ? prevSpans[0].getStart() : prevEntityInfo.getSpan().getStart();
        QDEntityRemover remover = new QDEntityRemover(queryDetails);
        QDEntityAdder adder = new QDEntityAdder(queryDetails, indexToAdd);
        // When the current entity has no spans but the previous one has spans and tokens, the
        // query is left unchanged. The previous tokens and spans are passed to the setter instead.
        if(ConvUtil.isEmpty(currSpans) && !ConvUtil.isEmpty(prevSpans) && !ConvUtil.isEmpty(prevTokens))
        {
            spansWithtokenSetter.accept(prevTokens, prevSpans);
        }
        else
        {
            remover.removeSpans(prevSpans);
            adder.addSpans(currSpans, currTokens, spansSetter);
        }
    }
    public<T> void replaceSpanAndToken(Function<T,String[]> tokensGetter,Function<T,Span> spanGetter,
                                   Consumer<Span> spanSetter)
    {
        Span prevSpan = spanGetter.apply((T)prevEntityInfo);
        Span currSpan = spanGetter.apply((T)currEntityInfo);
        String[] currTokens = tokensGetter.apply((T)currEntityInfo);
        // With no previous span nothing happens. With a null current span or no tokens, the
        // previous span is still removed and nothing is added.
        if(prevSpan != null)
        {
            QDEntityAdder adder = new QDEntityAdder(queryDetails,prevSpan.getStart());
            QDEntityRemover remover = new QDEntityRemover(queryDetails);
            remover.removeSpan(prevSpan);
            adder.addSpan(currSpan, currTokens, spanSetter);
        }
    }
}

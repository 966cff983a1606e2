package com.zoho.nlp.raz.conversation.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import opennlp.tools.util.Span;

/**
 * Moves the token positions held in a QueryDetails (entity spans, the wh-type span, chunk spans,
 * preferred spans and their meta data keys) after tokens were added or removed, the way the adder
 * and remover move the NER tags. ADD takes the index the tokens went in at and their count; REMOVE
 * the removed range [start, end). Spans wholly inside a removed range are dropped. The tokens and
 * NER tags are the caller's.
 */
public class QDModifier {

    private final QueryDetails queryDetails;
    private final Action action;
    private final int start;
    /**
     * For ADD the count of tokens added; for REMOVE the exclusive end of the removed range.
     */
    private final int endOrCount;

    public QDModifier(QueryDetails queryDetails, Action action, int start, int endOrCount) {
        this.queryDetails = queryDetails;
        this.action = action;
        this.start = start;
        this.endOrCount = endOrCount;
    }

    public void modifyQueryDetails() {
        // Any action other than ADD is treated as a removal.
        Function<Span, Span> mapper = action == Action.ADD ? this::shiftForAdd : this::shiftForRemove;
        List<QDEntityInfo> entityInfoList = queryDetails.getQdEntityInfoList();
        if (entityInfoList != null) {
            for (QDEntityInfo entityInfo : entityInfoList) {
                entityInfo.setSpans(mapper);
            }
        }
        if (queryDetails.getQdWhType() != null) {
            queryDetails.getQdWhType().setSpans(mapper);
        }
        // Chunk spans are read through getChunkTags and written back through setChunkSpan; a null
        // array stays null.
        queryDetails.setChunkSpan(map(queryDetails.getChunkTags(), mapper));
        queryDetails.setPreferredSpans(map(queryDetails.getPreferredSpans(), mapper));
        if (queryDetails.getPreferredSpanMetaData() != null) {
            // The map is rebuilt because the shifted spans are new keys; entries whose span was
            // removed are dropped.
            Map<Span, MetaDataInfo[]> spanMetaData = new LinkedHashMap<>();
            for (Map.Entry<Span, MetaDataInfo[]> entry : queryDetails.getPreferredSpanMetaData().entrySet()) {
                Span span = mapper.apply(entry.getKey());
                if (span != null) {
                    spanMetaData.put(span, entry.getValue());
                }
            }
            queryDetails.setPreferredMetaData(spanMetaData);
        }
    }

    private Span shiftForAdd(Span span) {
        return QDEntityAdder.modifySpanRangeAfterAdd(span, start, endOrCount);
    }

    /**
     * Spans wholly inside the removed range go; spans after it move left.
     */
    private Span shiftForRemove(Span span) {
        // With start 2 and end 5, the span [3, 5) is dropped, while [4, 7) goes on to
        // QDEntityRemover.
        if (span.getStart() >= start && span.getEnd() <= endOrCount) {
            return null;
        }
        return QDEntityRemover.modifySpanRangeAfterRemove(span, start, endOrCount);
    }

    private static Span[] map(Span[] spans, Function<Span, Span> mapper) {
        if (spans == null) {
            return null;
        }
        List<Span> mapped = new ArrayList<>();
        for (Span span : spans) {
            Span newSpan = mapper.apply(span);
            if (newSpan != null) {
                mapped.add(newSpan);
            }
        }
        return mapped.toArray(new Span[mapped.size()]);
    }
}

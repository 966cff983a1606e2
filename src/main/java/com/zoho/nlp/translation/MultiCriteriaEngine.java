/*
 * Splits a multi-criteria query by its chunk spans and hands each chunk to the engine that matches
 * the chunk's type, as if the chunk were a query of its own. The sub-engine's criteria are wrapped
 * with a connector read from the token right after the chunk, and all are gathered in query order
 * into one MultiCriteria returned with the full query's tokens and spans.
 */
package com.zoho.nlp.translation;

import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.datastructure.multicriteria.MultiCriteria;
import com.zoho.nlp.translation.datastructure.multicriteria.MultiIndvCriteria;
import com.zoho.nlp.translation.model.TranslationModelConstants;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

/**
 * Translates a query of several criteria joined by "and" / "or" ("sales above 100 and last
 * month"). The chunker names the kind of each criteria chunk (date, numeric, topbottom); the
 * NER tags inside it are translated by that kind's engine, and the word after the chunk
 * ("and", "or") joins it to the next. A criteria with no joining word is joined by AND.
 */
public class MultiCriteriaEngine extends AbstractEngine {

    @Override
    public String getNLPCriteriaModel() {
        return TranslationModelConstants.TRANSLATION_MULTICRITERIA;
    }

    @Override
    public TranslationQueryDetails getTranslationQueryDetials(String rawCriteria, String standardizedCriteria, String queryFromTokens,
            String[] tokens, Span[] nerSpans, Span[] chunkSpans) throws Exception {
        List<MultiIndvCriteria> criterias = new ArrayList<MultiIndvCriteria>();
        // A null chunk array gives an empty MultiCriteria rather than an error.
        for (Span chunk : chunkSpans == null ? new Span[0] : chunkSpans) {
            AbstractEngine engine = getEngine(chunk.getType());
            // Chunks of any type other than date, rangedate, numeric or topbottom are left out.
            if (engine == null) {
                continue;
            }
            List<Span> chunkNERSpans = new ArrayList<Span>();
            for (Span nerSpan : nerSpans) {
                // Only NER spans lying wholly inside the chunk are passed on; one that crosses its
                // border is dropped.
                if (chunk.contains(nerSpan)) {
                    chunkNERSpans.add(nerSpan);
                }
            }
            String[] chunkTokens = new String[chunk.length()];
            System.arraycopy(tokens, chunk.getStart(), chunkTokens, 0, chunk.length());
            Span[] shiftedSpans = new Span[chunkNERSpans.size()];
            for (int i = 0; i < shiftedSpans.length; i++) {
                Span span = chunkNERSpans.get(i);
                // Spans are shifted to chunk-relative positions: for chunk [3,6) an NER span [4,6)
                // becomes [1,3).
                shiftedSpans[i] = new Span(span.getStart() - chunk.getStart(), span.getEnd() - chunk.getStart(), span.getType());
            }
            String chunkText = String.join(" ", chunkTokens);
            // The chunk's joined text serves as raw, standardized and token query alike, and one
            // chunk span covering all its tokens stands in for the chunker output.
            StandardCriteria criteria = engine.getTranslationQueryDetials(chunkText, chunkText, chunkText, chunkTokens, shiftedSpans,
                    new Span[] {new Span(0, chunk.length(), chunk.getType())}).getCriteria();
            // A chunk from which the sub-engine builds no criteria is dropped, along with its
            // connector.
            if (criteria == null) {
                continue;
            }
            MultiIndvCriteria multiIndvCriteria = new MultiIndvCriteria();
            multiIndvCriteria.addTranslationCriteria(criteria);
            // The connector belongs to the criteria before the word: in "sales above 100 or last
            // month" with chunk [0,3), tokens[3] is "or", giving OR; a chunk at the end of the
            // query gets AND.
            boolean or = chunk.getEnd() < tokens.length && tokens[chunk.getEnd()].equalsIgnoreCase("or");
            multiIndvCriteria.setConnector(or ? MultiIndvCriteria.Connector.OR : MultiIndvCriteria.Connector.AND);
            criterias.add(multiIndvCriteria);
        }
        MultiCriteria multiCriteria = new MultiCriteria();
        multiCriteria.setMultiCriteria(criterias.toArray(new MultiIndvCriteria[0]));
        return new TranslationQueryDetails(queryFromTokens, tokens, nerSpans, chunkSpans, multiCriteria);
    }

    /**
     * A fresh engine is made for each chunk; date and rangedate both map to TemporalEngine.
     */
    private AbstractEngine getEngine(String chunkType) {
        if (chunkType == null) {
            return null;
        }
        switch (chunkType) {
            case "date":
            case "rangedate":
                return new TemporalEngine();
            case "numeric":
                return new NumericEngine();
            case "topbottom":
                return new TopBottomEngine();
            default:
                return null;
        }
    }
}

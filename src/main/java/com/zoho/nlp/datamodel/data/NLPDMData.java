/*
 * Declares, as an abstract request context, the data-side lookups an implementation supplies:
 * column data by IDHolder or DataQuery per database and optional group, SRL data and whether it
 * changed, dictionary type names, and NER spans built from dictionary matches.
 */
package com.zoho.nlp.datamodel.data;

import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.matchfinder.dbdata.DBDataDictSpanCategory;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.Span;

public abstract class NLPDMData extends NLPRequestContext {
    
    public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID);
    
    public abstract Map<IDHolder, ColumnData> getSRLData(Long dbID, Long groupID);
    
    public abstract Boolean isSRLDataModified(Long dbID, Long groupID);

    public abstract ColumnData getColumnData(Long dbID, IDHolder idHolder);

    public abstract Map<IDHolder, StringColumnData> getColumnData(DataQuery dssQuery, Long dbID);

    public abstract Map<IDHolder, StringColumnData> getColumnDta(DataQuery dssQuery, Long dbID, Long groupID);
    
    public abstract String[] getDataDictTypes();

    /**
     * NERDictMatcher passes in the span-to-category map from column-data dictionary lookups.
     */
    public abstract Span [] getDictDataSpansForNER(Map<Span, List<DBDataDictSpanCategory>> map, Boolean usePartialMatches);   
}

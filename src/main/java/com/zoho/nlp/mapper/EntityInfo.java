package com.zoho.nlp.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.querydetails.QDEntityType;

import opennlp.tools.util.Span;

/**
 * One entity of the query (its tokens and span) mapped to a column of the data model.
 */
public class EntityInfo {

    private final String[] tokens;
    private Span span;
    private MetaDataInfo metaDataInformation;
    private final QDEntityType qdEntityType;
    private final Boolean isSelected;

    public EntityInfo(String[] tokens, Span span, MetaDataInfo metaDataInformation, QDEntityType qdEntityType, Boolean isSelected) {
        this.tokens = tokens;
        this.span = span;
        this.metaDataInformation = metaDataInformation;
        this.qdEntityType = qdEntityType;
        this.isSelected = isSelected;
    }

    public String[] getTokens() {
        return tokens;
    }

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }

    public MetaDataInfo getMetaDataInformation() {
        return metaDataInformation;
    }

    public void setMetaDataInformation(MetaDataInfo metaDataInformation) {
        this.metaDataInformation = metaDataInformation;
    }

    public QDEntityType getQDEntityType() {
        return qdEntityType;
    }

    public Boolean isSelected() {
        return isSelected;
    }

    @Override
    public String toString() {
        return span + " " + qdEntityType + " " + metaDataInformation;
    }
}

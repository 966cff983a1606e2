package com.zoho.nlp.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.querydetails.QDEntityType;

import opennlp.tools.util.Span;

/**
 * One entity of the query (its tokens and span) mapped to a column of the data model.
 */
public class EntityInfo implements Cloneable {

    protected String[] tokens;
    protected Span span;
    protected MetaDataInfo metaDataInformation;
    protected QDEntityType qdEntityType;
    /**
     * A Boolean, so it may be null; isSelected and isColumnSelected both return it as is.
     */
    protected Boolean isSelected;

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

    /**
     * Whether the user picked this column (from a suggestion) rather than the mapper.
     */
    public Boolean isColumnSelected() {
        return isSelected;
    }

    /**
     * How many query entities this mapped entity stands for.
     */
    public int getNoOfEntities() {
        // Always 1 here: one mapped entity per query entity.
        return 1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the tokens array, span object and metadata with this one.
        // setSpan on either replaces only its own field.
        return super.clone();
    }

    @Override
    public String toString() {
        // Printed as span, entity type, then metadata.
        return span + " " + qdEntityType + " " + metaDataInformation;
    }
}

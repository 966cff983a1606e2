/*
 * Holds the column identity shared by criteria, dimension and measure terms: table and column
 * names copied from MetaDataInfo, an aggregate function name, the formula flag, and the text spans
 * where the column and its function were found. CriteriaInfo, DimensionInfo and MeasureInfo extend
 * it, add their own data and override equals and hashCode. The base equals compares table, column
 * and function ignoring case, plus the formula flag. columnType and functionRank start null and
 * are filled in by setters after construction.
 */
package com.zoho.nlp.raz.dataholder.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * Model class for columns and formulas appear as interpreted terms in query
 */
public abstract class EntityInfo {

    /**
     * Copied once from columnDetails in the constructor and has no setter, so it stays fixed while
     * setFunction can change the function.
     */
    protected String tableName;
    protected String columnName;
    protected String function;
    protected Boolean isFormulaColumn;
    protected ColumnType columnType;
    /**
     * Null until setFunctionRank is called.
     */
    protected Double functionRank;
    protected Integer entityID;
    protected MetaDataInfo columnDetails;
    protected Boolean explicitEntity;
    protected Span columnSpan;
    protected Span columnFunctionSpan;

    public EntityInfo(MetaDataInfo columnDetails, String function, Boolean isFormulaColumn, Boolean isExplicitEntity, Span columnSpan, Span columnFunctionSpan) {
        // columnDetails must be non-null because its getters are called at once, and the table and
        // column names are read only here.
        this.columnDetails = columnDetails;
        this.tableName = columnDetails.getTableName();
        this.columnName = columnDetails.getColumnName();
        this.function = function;
        this.isFormulaColumn = isFormulaColumn;
        this.explicitEntity = isExplicitEntity;
        this.columnSpan = columnSpan;
        this.columnFunctionSpan = columnFunctionSpan;
    }

    public void setColumnSpan(Span columnSpan) {
        this.columnSpan = columnSpan;
    }

    public void setColumnFunctionSpan(Span columnFunctionSpan) {
        this.columnFunctionSpan = columnFunctionSpan;
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setFunctionRank(Double functionRank) {
        this.functionRank = functionRank;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFunction() {
        return function;
    }

    public MetaDataInfo getMetaDataInformation() {
        return this.columnDetails;
    }

    public Boolean isFormulaColumn() {
        return isFormulaColumn;
    }

    public ColumnType getColumnType() {
        return this.columnType;
    }

    public Double getFunctionRank() {
        return this.functionRank;
    }

    public Span getColumnSpan() {
        return this.columnSpan;
    }

    public Span getColumnFunctionSpan() {
        return this.columnFunctionSpan;
    }

    public Boolean isExplicitEntity() {
        return this.explicitEntity;
    }


    /**
     * Throws NullPointerException when the other object's table or column is null.
     * Matching is by instanceof, so a subclass and this class can compare equal here while the
     * reverse check fails.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EntityInfo) {
            EntityInfo entityInfo = (EntityInfo) obj;
            // Function names match ignoring case, with two nulls counting as equal, and the
            // formula flag uses Objects.equals, so null matches only null.
            return entityInfo.tableName.equalsIgnoreCase(tableName) && entityInfo.columnName.equalsIgnoreCase(columnName) && (entityInfo.function == null ? function == null : entityInfo.function.equalsIgnoreCase(function)) && Objects.equals(entityInfo.isFormulaColumn, isFormulaColumn);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds table, column, function and formula flag into the hash, starting from 7 and
        // multiplying by 97 before adding each field's hash.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.tableName);
        hash = 97 * hash + Objects.hashCode(this.columnName);
        hash = 97 * hash + Objects.hashCode(this.function);
        hash = 97 * hash + Objects.hashCode(this.isFormulaColumn);
        return hash;
    }

    @Override
    public String toString() {
        // Produces text such as " tableName:Sales   columnName:Amount   function:sum
        // isFormulaColumn:false", with "null" printed for unset values.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" tableName:");
        stringBuilder.append(this.tableName);
        stringBuilder.append("   columnName:");
        stringBuilder.append(this.columnName);
        stringBuilder.append("   function:");
        stringBuilder.append(this.function);
        stringBuilder.append("   isFormulaColumn:");
        stringBuilder.append(this.isFormulaColumn);
        return stringBuilder.toString();
    }

}

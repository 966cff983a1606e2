/*
 * Represents a column or formula used as a grouping term in an interpreted query, adding only an
 * optional sort order to the column identity kept by EntityInfo.
 */
package com.zoho.nlp.raz.dataholder.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.dataholder.SortType;

import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * Model class for column/formula - Dimension terms
 */
public class DimensionInfo extends EntityInfo {
    /**
     * Null until setSortType is called, and left out of equals, so two dimensions that differ only
     * in sort order compare equal.
     */
    private SortType sortType;

    public DimensionInfo(MetaDataInfo columnDetails, String function, Boolean isFormulaColumn, Boolean isExplicitEntity, Span columnSpan, Span columnFunctionSpan) {
        super(columnDetails, function, isFormulaColumn, isExplicitEntity, columnSpan, columnFunctionSpan);
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public SortType getSortType() {
        return this.sortType;
    }

    @Override
    public boolean equals(Object obj) {
        // Table, column and function names match ignoring case, and two nulls count as a match, so
        // "Region" on "Sales" equals "REGION" on "sales"; the formula flag must match exactly,
        // with null matching only null.
        if (obj instanceof DimensionInfo) {
            DimensionInfo dimensionInfo = (DimensionInfo) obj;
            String tableName = dimensionInfo.getTableName();
            String columnName = dimensionInfo.getColumnName();
            String function = dimensionInfo.getFunction();
            Boolean isFormulaCol = dimensionInfo.isFormulaColumn();

            Boolean tableEqual = Boolean.FALSE;
            Boolean columnEqual = Boolean.FALSE;
            Boolean functionEqual = Boolean.FALSE;
            Boolean formulaColEqual = Boolean.FALSE;
            if ((tableName != null && this.tableName != null && tableName.equalsIgnoreCase(this.tableName)) || (tableName == null && this.tableName == null)) {
                tableEqual = Boolean.TRUE;
            }
            if ((columnName != null && this.columnName != null && columnName.equalsIgnoreCase(this.columnName)) || (columnName == null && this.columnName == null)) {
                columnEqual = Boolean.TRUE;
            }
            if ((function != null && this.function != null && function.equalsIgnoreCase(this.function)) || (function == null && this.function == null)) {
                functionEqual = Boolean.TRUE;
            }
            if ((isFormulaCol != null && this.isFormulaColumn != null && Objects.equals(isFormulaCol, this.isFormulaColumn)) || (isFormulaCol == null && this.isFormulaColumn == null)) {
                formulaColEqual = Boolean.TRUE;
            }

            return tableEqual && columnEqual && functionEqual && formulaColEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns 3 for every instance, which keeps dimensions that are equal under the
        // case-insensitive equals hashing alike.
        return 3;
    }
}

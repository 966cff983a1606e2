/*
 * Represents a column or formula used as a numeric measure. It adds a sort order, an optional
 * window function with the span of its text, and a forecast setting to the column identity kept by
 * EntityInfo. equals adds the window function to the column identity check, while hashCode returns
 * one constant for every instance.
 */
package com.zoho.nlp.raz.dataholder.interpreter;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.mapper.RAZForecast;

import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * Model class for column/formula - Measure terms
 */
public class MeasureInfo extends EntityInfo {
    /**
     * Null until setSortType is called, and not compared in equals.
     */
    private SortType sortType;
    /**
     * Set together with its span by setWindowFunction, so the two stay paired; both are null until
     * that call.
     */
    private String windowFunction;
    private Span windowFunctionSpan;
    /**
     * Has no access modifier, so classes in this package can read or write it directly without the
     * getter and setter.
     */
    RAZForecast forecast;

    public MeasureInfo(MetaDataInfo columnDetails, String function, Boolean isFormulaColumn, Boolean isExplicitEntity, Span columnSpan, Span columnFunctionSpan) {
        super(columnDetails, function, isFormulaColumn, isExplicitEntity, columnSpan, columnFunctionSpan);
    }

    public void setWindowFunction(String windowFunction, Span windowFunctionSpan) {
        this.windowFunction = windowFunction;
        this.windowFunctionSpan = windowFunctionSpan;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public SortType getSortType() {
        return this.sortType;
    }

    public String getWindowFunction() {
        return windowFunction;
    }

    public Span getWindowFunctionSpan() {
        return windowFunctionSpan;
    }

    public RAZForecast getForecast() {
        return this.forecast;
    }

    public void setForecast(RAZForecast forecast) {
        this.forecast = forecast;
    }

    @Override
    public boolean equals(Object obj) {
        // Beyond table, column, function and formula flag, the window function must also match.
        // For example, sum of Amount with window "Rank" equals sum of amount with "rank", but not
        // the same measure with no window function.
        if (obj instanceof MeasureInfo) {
            MeasureInfo measureInfo = (MeasureInfo) obj;
            String tableName = measureInfo.getTableName();
            String columnName = measureInfo.getColumnName();
            String function = measureInfo.getFunction();
            Boolean isFormulaCol = measureInfo.isFormulaColumn();
            String windowFunction = measureInfo.getWindowFunction();

            Boolean tableEqual = Boolean.FALSE;
            Boolean columnEqual = Boolean.FALSE;
            Boolean functionEqual = Boolean.FALSE;
            Boolean formulaColEqual = Boolean.FALSE;
            Boolean windowFunEqual = Boolean.FALSE;
            if ((tableName != null && this.tableName != null && tableName.equalsIgnoreCase(this.tableName)) || (tableName == null && this.tableName == null)) {
                tableEqual = Boolean.TRUE;
            }
            if ((columnName != null && this.columnName != null && columnName.equalsIgnoreCase(this.columnName)) || (columnName == null && this.columnName == null)) {
                columnEqual = Boolean.TRUE;
            }
            if ((function != null && this.function != null && function.equalsIgnoreCase(this.function)) || (function == null && this.function == null)) {
                functionEqual = Boolean.TRUE;
            }
            // The window function is compared ignoring case, with two nulls counting as a match
            // and a null against a value counting as different.
            if ((windowFunction != null && this.windowFunction != null && windowFunction.equalsIgnoreCase(this.windowFunction)) || (windowFunction == null && this.windowFunction == null)) {
                windowFunEqual = Boolean.TRUE;
            }
            if ((isFormulaCol != null && this.isFormulaColumn != null && Objects.equals(isFormulaCol, this.isFormulaColumn)) || (isFormulaCol == null && this.isFormulaColumn == null)) {
                formulaColEqual = Boolean.TRUE;
            }
            return tableEqual && columnEqual && functionEqual && formulaColEqual && windowFunEqual;
        }
        return false;
    }

    private Boolean areWindowFunctionsEqual(String windowFunction1, String windowFunction2) {
        if (windowFunction1 == null && windowFunction2 == null) {
            return Boolean.TRUE;
        } else if (windowFunction1 == null && windowFunction2 != null) {
            return Boolean.FALSE;
        } else if (windowFunction1 != null && windowFunction2 == null) {
            return Boolean.FALSE;
        } else {
            return windowFunction1.equals(windowFunction2);
        }
    }

    @Override
    public int hashCode() {
        // Returns 7 for every instance, so measures that equals treats as equal always hash alike
        // whatever their name casing or window function.
        return 7;
    }
}

/*
 * Holds one measure found in a query: the column and table it names, its function and window
 * function, sort order, column type, the span of the window-function words and an optional
 * forecast, with metadata kept in the inherited columnDetails field. Callers fill it through
 * setters after construction. equals and hashCode let hash-based sets treat two measures as one
 * when table and column names match ignoring case and both hold the same Function instance. equals
 * also requires matching window functions.
 */
package com.zoho.nlp.raz.dataholder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.function.WindowFunction;
import com.zoho.nlp.raz.mapper.RAZForecast;

import java.util.Objects;

import opennlp.tools.util.Span;

public class Measure extends Column {

    private String columnName;
    private Function function;
    private WindowFunction windowFunction;
    private String tableName;
    private Boolean isFormulaColumn;
    private SortType sortType;
    private ColumnType columnType;
    private Span windowFunctionSpan;
    private RAZForecast forecast;

    /**
     * sortType starts as DEFAULT and setSortType ignores null, so getSortType never returns null.
     */
    public Measure() {
        this.sortType = SortType.DEFAULT;
    }

    /**
     * Copies references, not objects, so the new measure shares columnDetails, function, window
     * function and span with the source, and a change to one of those shared objects shows in
     * both.
     */
    public Measure(Measure measure) {
        this.columnDetails = measure.columnDetails;
        this.columnName = measure.columnName;
        this.function = measure.function;
        this.windowFunction = measure.windowFunction;
        this.tableName = measure.tableName;
        this.isFormulaColumn = measure.isFormulaColumn;
        this.sortType = measure.sortType;
        this.columnType = measure.columnType;
        this.windowFunctionSpan = measure.windowFunctionSpan;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setFunction(Function function) {
        this.function = function;
    }

    public void setWindowFunction(WindowFunction windowFunction) {
        this.windowFunction = windowFunction;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The Boolean stays null until set, so isFormulaColumn() can return null, and unboxing that
     * result in a condition would throw.
     */
    public void setFormulaColumnStatus(Boolean isFormulaColumn) {
        this.isFormulaColumn = isFormulaColumn;
    }

    public void setWindowFunctionSpan(Span windowFunctionSpan) {
        this.windowFunctionSpan = windowFunctionSpan;
    }

    /**
     * A null argument keeps the previous sort type, so this setter cannot clear it.
     */
    public void setSortType(SortType sortType) {
        if (sortType != null) {
            this.sortType = sortType;
        }
    }

    public void setColumnType(ColumnType columnType) {
        this.columnType = columnType;
    }

    public String getColumnName() {
        return columnName;
    }

    public Function getFunction() {
        return function;
    }

    public WindowFunction getWindowFunction() {
        return windowFunction;
    }

    public String getTableName() {
        return tableName;
    }

    public Boolean isFormulaColumn() {
        return isFormulaColumn;
    }

    public SortType getSortType() {
        return sortType;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public Span getWindowFunctionSpan() {
        return windowFunctionSpan;
    }

    public RAZForecast getForecast() {
        return forecast;
    }

    public void setForecast(RAZForecast forecast) {
        this.forecast = forecast;
    }

    /**
     * Window functions match when both are null or both are non-null and equal; one null and one
     * not makes the measures differ. function is compared with ==, so two distinct Function
     * objects never match. Example: tables "Orders" and "ORDERS", columns "Sales" and "sales", the
     * same function instance and no window functions give true.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Measure) {
            Measure measure = (Measure) obj;
            Boolean windowFnStatus = Boolean.TRUE;
            if (windowFunction != null && measure.windowFunction != null) {
                if (!windowFunction.equals(measure.windowFunction)) {
                    windowFnStatus = Boolean.FALSE;
                }
            } else if (windowFunction != null || measure.windowFunction != null) {
                windowFnStatus = Boolean.FALSE;
            }

            // Null table or column names are equal only to null names.
            return (namesEqual(measure.tableName, tableName) && namesEqual(measure.columnName, columnName) && measure.function == function && windowFnStatus);
        }

        return false;
    }

    /**
     * A null first argument is handled here because calling equalsIgnoreCase on it would throw.
     */
    private static boolean namesEqual(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Works like String.hashCode (h = 31*h + c), but each char is folded to upper and then lower
     * case, the folding equalsIgnoreCase relies on, so names it calls equal hash alike. For
     * example, "Ab" and "aB" both give 31*97+98 = 3105. A null name hashes to 0.
     */
    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * Hashes names ignoring case, as equals does, so "Sales" and "sales" hash the same.
     */
    public int hashCode() {
        // windowFunction is left out although equals checks it; equal measures still hash alike,
        // but measures that differ only in window function land in the same bucket.
        int hash = 7;
        hash = 97 * hash + caseInsensitiveHash(this.columnName);
        hash = 97 * hash + Objects.hashCode(this.function);
        hash = 97 * hash + caseInsensitiveHash(this.tableName);
        return hash;
    }

    public String toString() {

        // Prints one field per line with the platform line separator. Window function, column type
        // and span are not printed, and the forecast line appears only when a forecast is set.
        String newLine = System.getProperty("line.separator");

        //Building string
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Table Name: ").append(tableName).append(newLine);
        stringBuilder.append("Column Name: ").append(columnName).append(newLine);
        stringBuilder.append("Function: ").append(function).append(newLine);
        stringBuilder.append("isFormulaColumn: ").append(isFormulaColumn).append(newLine);
        stringBuilder.append("sortType: ").append(sortType).append(newLine);
        if (forecast != null) {
            stringBuilder.append("Forecast: ").append("Range - ").append(forecast.getForecastRange()).append(", Ignore Last - ").append(forecast.getIgnoreLastRange()).append(", Confidence - ").append(forecast.getConfidence()).append(newLine);
        }

        return stringBuilder.toString();
    }

    /**
     * Writes the same inherited field that the copy constructor copies by reference.
     */
    public void setMetaDataInformation(MetaDataInfo metaDataInfo) {
        columnDetails = metaDataInfo;
    }

    public MetaDataInfo getMetaDataInformation() {
        return columnDetails;
    }

}

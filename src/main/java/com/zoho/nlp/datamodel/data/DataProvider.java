package com.zoho.nlp.datamodel.data;

import com.adventnet.persistence.Row;

import java.util.List;

/**
 * Result of a query run on the data source: the rows (or, when asked for as a list, the values of
 * the first column) with the class and name of each result column.
 */
public class DataProvider {

    /**
     * Defaults to FALSE, so dataList holds rows unless set otherwise.
     */
    private Boolean resultAsList = Boolean.FALSE;
    /**
     * Whether this holds rows or first-column values depends on resultAsList. Read it before
     * casting elements.
     */
    private List dataList;
    /**
     * Setters keep the given arrays and list, not copies, so later edits by the caller show here.
     */
    private Row[] metaRow;
    private boolean[] isGroupByCol;
    private String[] metaClassName;
    private String[] metaColumnName;

    public Boolean getResultAsList() {
        return resultAsList;
    }

    public void setResultAsList(Boolean resultAsList) {
        this.resultAsList = resultAsList;
    }

    public List getDataList() {
        return dataList;
    }

    public void setDataList(List dataList) {
        this.dataList = dataList;
    }

    public Row[] getMetaRow() {
        return metaRow;
    }

    public void setMetaRow(Row[] metaRow) {
        this.metaRow = metaRow;
    }

    public boolean[] getIsGroupByCol() {
        return isGroupByCol;
    }

    public void setIsGroupByCol(boolean[] isGroupByCol) {
        this.isGroupByCol = isGroupByCol;
    }

    public String[] getMetaClassName() {
        return metaClassName;
    }

    public void setMetaClassName(String[] metaClassName) {
        this.metaClassName = metaClassName;
    }

    public String[] getMetaColumnName() {
        return metaColumnName;
    }

    public void setMetaColumnName(String[] metaColumnName) {
        this.metaColumnName = metaColumnName;
    }
}

/*
 * Filled column by column after construction: each add method appends to its list, so columns keep
 * the order in which they were added. The array getters build a fresh array on each call, so
 * writing into one leaves the query unchanged, while getMdfColList returns the live list itself,
 * so adding to it changes the query.
 */
package com.zoho.nlp.aql.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * A query in the engine's own form before it becomes SQL: display, filter and modifier columns,
 * sort orders, paging and the join type.
 */
public class AQLQuery {

    private final AQLJoinType aqlJoinType;
    /**
     * The only setting that can change: setDataFetchLimit replaces it, and since that setter takes
     * a primitive it can never put null back once called.
     */
    private Long dataFetchLimit;
    private final Long dataOffSet;
    private final Boolean summarize;
    private final List<AQLDispColumn> dispCols = new ArrayList<>();
    private final List<AQLFilterColumn> filterCols = new ArrayList<>();
    /**
     * Modifier columns share the filter column type but are kept apart from filterCols and are
     * reached only through getMdfColList.
     */
    private final List<AQLFilterColumn> mdfCols = new ArrayList<>();
    private final List<AQLOrder> orders = new ArrayList<>();

    public AQLQuery(AQLJoinType aqlJoinType, Long dataFetchLimit, Long dataOffSet, Boolean summarize) {
        this.aqlJoinType = aqlJoinType;
        this.dataFetchLimit = dataFetchLimit;
        this.dataOffSet = dataOffSet;
        this.summarize = summarize;
    }

    public void addDispCol(AQLDispColumn dispColumn) {
        dispCols.add(dispColumn);
    }

    public void addFilterCol(AQLFilterColumn filterColumn) {
        filterCols.add(filterColumn);
    }

    public void addMdfCol(AQLFilterColumn mdfColumn) {
        mdfCols.add(mdfColumn);
    }

    public void addOrderCol(AQLOrder order) {
        orders.add(order);
    }

    public AQLDispColumn[] getDispCols() {
        return dispCols.toArray(new AQLDispColumn[dispCols.size()]);
    }

    public AQLFilterColumn[] getFilterCols() {
        return filterCols.toArray(new AQLFilterColumn[filterCols.size()]);
    }

    public List<AQLFilterColumn> getMdfColList() {
        return mdfCols;
    }

    public AQLOrder[] getOrders() {
        return orders.toArray(new AQLOrder[orders.size()]);
    }

    public Long getDataFetchLimit() {
        return dataFetchLimit;
    }

    public void setDataFetchLimit(long dataFetchLimit) {
        this.dataFetchLimit = dataFetchLimit;
    }

    public Long getDataOffSet() {
        return dataOffSet;
    }

    public AQLJoinType getAqlJoinType() {
        return aqlJoinType;
    }

    public Boolean isSummarize() {
        return summarize;
    }
}

/*
 * Compares two table ids by passing them, with the stored graph model, database interface and
 * order flag, to GraphUtil.graphSortCompare. Sorting a list of table ids with it therefore orders
 * them the way that method ranks tables in the join graph.
 */
package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Comparator;

/**
 * Orders tables by their place in the join graph (GraphUtil.graphSortCompare).
 */
public class ZRGraphComparatorById implements Comparator<IDHolder> {

    private final DBGraphModel graphModel;
    private final AQLDBInterface aqlDBImpl;
    /**
     * This flag is passed to graphSortCompare unchanged on every call.
     */
    private final boolean asenOrder;

    public ZRGraphComparatorById(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, boolean asenOrder) {
        this.graphModel = graphModel;
        this.aqlDBImpl = aqlDBImpl;
        this.asenOrder = asenOrder;
    }

    @Override
    public int compare(IDHolder tableId1, IDHolder tableId2) {
        return GraphUtil.graphSortCompare(tableId1, tableId2, graphModel, aqlDBImpl, asenOrder);
    }
}

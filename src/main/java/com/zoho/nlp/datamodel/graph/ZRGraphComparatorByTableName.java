/*
 * Sorts database table names by first turning each name into its table id with
 * getTblIDFromDBTblName, using the stored database and cluster ids. It then ranks the two ids with
 * GraphUtil.graphSortCompare over the graph model. Nothing is cached, so every comparison repeats
 * both name lookups.
 */
package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Comparator;

/**
 * Orders DB table names by their tables' place in the join graph (GraphUtil.graphSortCompare).
 */
public class ZRGraphComparatorByTableName implements Comparator<String> {

    private final DBGraphModel graphModel;
    private final AQLDBInterface aqlDBImpl;
    private final boolean asenOrder;
    private final Long dbID;
    private final Long clusterID;

    public ZRGraphComparatorByTableName(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, boolean asenOrder, Long dbID, Long clusterID) {
        this.graphModel = graphModel;
        this.aqlDBImpl = aqlDBImpl;
        this.asenOrder = asenOrder;
        this.dbID = dbID;
        this.clusterID = clusterID;
    }

    @Override
    public int compare(String tableName1, String tableName2) {
        // Names are resolved again on every call, and whatever the lookup returns for an unknown
        // name is passed straight to graphSortCompare.
        IDHolder tableId1 = aqlDBImpl.getTblIDFromDBTblName(tableName1, dbID, clusterID);
        IDHolder tableId2 = aqlDBImpl.getTblIDFromDBTblName(tableName2, dbID, clusterID);
        return GraphUtil.graphSortCompare(tableId1, tableId2, graphModel, aqlDBImpl, asenOrder);
    }
}

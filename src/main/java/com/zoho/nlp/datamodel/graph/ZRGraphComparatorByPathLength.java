package com.zoho.nlp.datamodel.graph;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders tables by the number of joins from a reference table to them, fewest first when
 * asecOrder is true. Tables the reference table does not reach come last.
 */
public class ZRGraphComparatorByPathLength implements Comparator<IDHolder> {

    private final DBGraphModel graphModel;
    private final IDHolder referenceTableId;
    private final boolean asecOrder;

    public ZRGraphComparatorByPathLength(DBGraphModel graphModel, IDHolder referenceTableId, boolean asecOrder) {
        this.graphModel = graphModel;
        this.referenceTableId = referenceTableId;
        this.asecOrder = asecOrder;
    }

    @Override
    public int compare(IDHolder tableId1, IDHolder tableId2) {
        // The map is fetched again on every comparison; element 0 of each entry is taken as the
        // join count.
        Map<IDHolder, Object[]> derivedInfo = graphModel.getDerivedInfo(referenceTableId);
        Object[] info1 = derivedInfo.get(tableId1);
        Object[] info2 = derivedInfo.get(tableId2);
        if (info1 == null || info2 == null) {
            // A table missing from the map sorts after any found one, even in descending order;
            // two missing tables compare equal.
            return info1 == info2 ? 0 : (info1 == null ? 1 : -1);
        }
        int result = Integer.compare((Integer) info1[0], (Integer) info2[0]);
        return asecOrder ? result : -result;
    }
}

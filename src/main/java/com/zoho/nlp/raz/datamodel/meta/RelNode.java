package com.zoho.nlp.raz.datamodel.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A table in the relation graph with the tables joined to it as parents and as children.
 */
public class RelNode {

    private final Long tableID;
    private final List<RelNode> parentNodeList = new ArrayList<>();
    private final List<RelNode> childNodeList = new ArrayList<>();

    public RelNode(Long tableID) {
        this.tableID = tableID;
    }

    public Long getTableID() {
        return tableID;
    }

    /**
     * Returns the live list, not a copy. Edges are added through it, and nothing here adds the
     * reverse edge on the other node.
     */
    public List<RelNode> getParentNodeList() {
        return parentNodeList;
    }

    public List<RelNode> getChildNodeList() {
        return childNodeList;
    }
}

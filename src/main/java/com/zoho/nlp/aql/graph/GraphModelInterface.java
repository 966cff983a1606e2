package com.zoho.nlp.aql.graph;

import com.zoho.nlp.datamodel.graph.DBGraphModel;

/**
 * Gives the table graph of a database; the class is named by the NLP_GRAPHMODEL_CLASS setting
 * (see NLPUtil.getGraphModel).
 */
public interface GraphModelInterface {

    /**
     * dbId selects the database whose table graph is returned.
     */
    public DBGraphModel getGraphModel(Long dbId) throws Exception;
}

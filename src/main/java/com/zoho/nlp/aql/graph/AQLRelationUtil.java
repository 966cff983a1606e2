package com.zoho.nlp.aql.graph;

import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBGraphRelation;

/**
 * Relation lookups on the graph model of a database.
 */
public class AQLRelationUtil {

	/**
	 * The relation with the given id, or null when the model holds none.
	 */
	public static DBGraphRelation getRelInfoByRelId(DBGraphModel graphModel, Long relId) {
		// graphModel must be non-null. The id is passed to the model as it is.
		return graphModel.getRelInfo(relId);
	}
}

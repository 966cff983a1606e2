/*
 * Static helpers for the query builder that work on the table graph: choosing a base table from
 * the tables behind a set of dimensions, keeping the tables that are children of a given base
 * table, and setting the engine's projection flag when selected dimensions go beyond a parent's
 * expressions.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;
import com.zoho.nlp.datamodel.graph.GraphUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Util methods used in AQL Query Builder module.
 */
public class AQLQBUtil implements AQLQBConstants, DBRelationConstants, AQLDataConstants {

	/**
	 * Each dimension's table name is turned into an ID, GraphUtil orders the list, and the chosen
	 * base ID is turned back into a name.
	 */
	public static String getBaseTableName(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, List<AQLExpressionNode> exprDimList, Long dbID, Long clusterID) throws Exception {
		List<IDHolder> tableIdList = new ArrayList<>();
		for (AQLExpressionNode node : exprDimList) {
			IDHolder tableID = aqlDBImpl.getTblIDFromDBTblName(node.associatedTableName, dbID, clusterID);
			tableIdList.add(tableID);
		}
		GraphUtil.sortTablesIdList(graphModel, aqlDBImpl, tableIdList);
		IDHolder baseTableId = GraphUtil.getBaseTableId(graphModel, tableIdList);
		return aqlDBImpl.getDBTblName(baseTableId, dbID, clusterID);
	}
	
	public static List<IDHolder> getChildTables(DBGraphModel graphModel, IDHolder baseTable, List<IDHolder> tableList){
		List<IDHolder> childTables = new ArrayList<>();
		for(IDHolder tableId : tableList){
			if(GraphUtil.isChild(graphModel, baseTable, tableId)){
				childTables.add(tableId);
			}
		}
		return childTables;
	}
	
	public static void isProjectionReport(Set<AQLExpressionNode> parentInvExp, List<AQLExpressionNode> selDim, AQLEngine queryIo){
		if(!queryIo.isProjectionHappened){	//to avoid handling cases, if AQLEngine contains projection happened it wont handle this cases
			// Works on a copy so selDim is left as is. The flag is set when any selected dimension
			// is absent from parentInvExp; for example, selDim [a, b] with {a} leaves [b]. It is
			// never cleared here.
			List<AQLExpressionNode> selDimDupli = new ArrayList<>(selDim);
			selDimDupli.removeAll(parentInvExp);
			if(selDimDupli.size()>0){
				queryIo.isProjectionHappened = true;
			}
		}
	}
}

/*
 * Builds typed AQLExpressionNode instances and checks OR criteria before they are combined.
 * getExpAsLinearList flattens nested lists and arrays into one list and is used by every node
 * constructor. The database-aware getDimNode looks up table and column names through
 * AQLDBInterface and builds "table.column" with a TableName child. getORCriteriaNode first calls
 * validateORCriteria and then joins the criteria inside parentheses with " OR ".
 */
package com.zoho.nlp.aql.query.queryBuilder.expressionBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.AQLUtil;
import com.zoho.nlp.aql.query.queryBuilder.AQLDataConstants;
import com.zoho.nlp.aql.query.queryBuilder.AQLQBConstants;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;
import com.zoho.nlp.datamodel.graph.GraphUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQLExpressionUtil implements AQLQBConstants,DBRelationConstants,AQLDataConstants {
	public static final Long DATE = 9L; 
	/**
	 * Recursive, so ["(", [a, " OR ", b], ")"] yields "(", a, " OR ", b, ")". Any value that is
	 * not a list, array or node is stored as its toString.
	 */
	public static void getExpAsLinearList(Object exp, List expList){
		if(exp instanceof List) for(Object obj : (List)exp) getExpAsLinearList(obj, expList);
		else if(exp instanceof Object[]) for(Object obj : (Object[])exp) getExpAsLinearList(obj, expList);
		else if(exp instanceof AQLExpressionNode) expList.add((AQLExpressionNode)exp);
		else expList.add(exp.toString());
	}
	
	public static AQLExpressionNode getDimNode(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, IDHolder idHolder,Long dbID, Long clusterID)throws Exception{
		AQLExpressionNode exprNode = null;
		Boolean isMillisecondDate = Boolean.FALSE;
		Boolean isRemoteDB = aqlDBImpl.isRemoteDB(dbID);
		Boolean isLongDate = aqlDBImpl.isDateColLong(idHolder, dbID, clusterID);
		// A null answer is treated as false so the unboxing in the && below cannot throw.
		if(isLongDate==null){
			isLongDate = Boolean.FALSE;
		}
		if(isRemoteDB==null){
			isRemoteDB = Boolean.FALSE;
		}
		// The conversion is applied only when the column holds long dates and the database is not
		// remote.
		isMillisecondDate = !isRemoteDB && isLongDate;
		String tableName = aqlDBImpl.getDBTblName(idHolder, dbID, clusterID);
		String columnName = aqlDBImpl.getDBColName(idHolder, dbID, clusterID);
		// The table is wrapped as a TableName node so getInvTableName and getTableNodes can find
		// it later.
		Object[] expr = {getTableNode(tableName), ".", columnName };
		// In the millisecond case the array is replaced with whatever AQLUtil returns, and that
		// result becomes the Dim node's content.
		expr = isMillisecondDate? AQLUtil.getFromUnixTimeSQLForSelExp(expr): expr;
		exprNode = getDimNode(expr, tableName);
		return exprNode;		
	}
	
	public static AQLExpressionNode getFilterNode(Object expr){
		return new AQLExpressionNode("Filter", expr);
	}
	
	public static AQLExpressionNode getWindowNode(Object expr){
		return new AQLExpressionNode("Window", expr);
	}
	
	public static AQLExpressionNode getAggNode(Object expr, String tableName){
		return new AQLExpressionNode("Agg", expr, tableName);
	}
	
	public static AQLExpressionNode getDimNode(Object expr, String tableName){
		return new AQLExpressionNode("Dim", expr, tableName);
	}
	
	public static AQLExpressionNode getTableNode(String tableName){
		List expr = new ArrayList();
		expr.add(tableName);
		return new AQLExpressionNode("TableName", expr);
	}
	
	/**
	 * Returns null for an empty list; validation throws a RuntimeException before any node is
	 * built.
	 */
	public static AQLExpressionNode getORCriteriaNode(List<AQLExpressionNode> criteriaList, DBGraphModel graphModel, AQLDBInterface aqlDBImpl,Long dbID, Long clusterID){
		
		//[ Validate or criteria ]
		validateORCriteria(criteriaList, graphModel, aqlDBImpl,dbID, clusterID);
				
		//[ Generate criteria expression ]
		AQLExpressionNode criteriaNode = null;		
		if(criteriaList.size() > 0){
			// The clone keeps the first criterion's type and associatedTableName; only its expr is
			// replaced below.
			criteriaNode = criteriaList.get(0).clone();
			
			List orCriteria = new ArrayList();
			orCriteria.add("(");
			// The later criteria's expr lists are added without cloning, so their child nodes end
			// up shared with the combined node.
			orCriteria.add(criteriaNode.expr);
			for(int i = 1; i < criteriaList.size(); i++){
				orCriteria.add(" OR ");
				orCriteria.add(criteriaList.get(i).expr);
			}
			orCriteria.add(")");
			// For criteria A and B the flattened result is "(", A's parts, " OR ", B's parts, ")".
			criteriaNode.setExpr(orCriteria);			
		}
		return criteriaNode;
	}
	
	public static void validateORCriteria(List<AQLExpressionNode> criteriaList, DBGraphModel graphModel, AQLDBInterface aqlDBImpl,Long dbID, Long clusterID){
		//[ Should not mix agg & non agg in an or criteria ]
		boolean isAggCriteria = false;
		
		Iterator<AQLExpressionNode> ite = criteriaList.iterator();
		if(ite.hasNext()){
			// The first criterion sets whether aggregates are expected, and every later one must
			// match or the method throws.
			isAggCriteria = ite.next().containsAgg();
			for(int i = 1; i < criteriaList.size(); i++){
				if(criteriaList.get(i).containsAgg() != isAggCriteria)
					throw new RuntimeException("Mixing of Agg & Non-Agg criteria");
			}				
		}
		
		//[ Base tables should be in a V form ] 
		List<String> baseTableList = new ArrayList<String>();
		for(AQLExpressionNode expNode : criteriaList){
			// Each criterion contributes only its base table, the first entry of its sorted
			// associated table list.
			baseTableList.add(expNode.getSortedAssoTableNameList(graphModel, aqlDBImpl, dbID, clusterID).get(0));
		}			
		if(! GraphUtil.isTablesInVForm(graphModel, aqlDBImpl, baseTableList, dbID, clusterID))
			throw new RuntimeException("Or criteria has to be in a V Model");
	}
}

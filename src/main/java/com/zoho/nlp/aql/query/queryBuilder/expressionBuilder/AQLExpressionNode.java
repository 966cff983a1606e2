/*
 * Models one node of a SQL-like expression tree: a type tag, a flat list of String fragments and
 * child nodes, and an optional table name. Both constructors and setExpr pass the expression
 * through getExpAsLinearList, so nested lists and arrays are spliced into one level. getNodes
 * walks the tree breadth-first to collect Agg, Dim or TableName nodes. The table names of the Dim
 * and Agg nodes are sorted by GraphUtil, and the first one is treated as the base table. toString
 * joins the fragments, and clone copies every child node recursively.
 */
package com.zoho.nlp.aql.query.queryBuilder.expressionBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.query.queryBuilder.AQLQBConstants;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;
import com.zoho.nlp.datamodel.graph.GraphUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AQLExpressionNode extends AQLExpressionUtil implements Cloneable, AQLQBConstants, DBRelationConstants{
	
	/**
	 * Tag compared by getNodes and isAggNode; the factory methods in AQLExpressionUtil set it to
	 * "Agg", "Dim", "TableName", "Filter" or "Window".
	 */
	public String type = null;
	/**
	 * After flattening it holds only Strings and AQLExpressionNode children, in output order.
	 */
	public List expr = new ArrayList();
	public String associatedTableName = null;
	


	public AQLExpressionNode(String type, Object expr) {
		this(type , expr, null);
	}
	
	public AQLExpressionNode(String type, Object expr, String associatedTableName) {
		this.type = type;				
		// Flattening keeps order, so {tableNode, ".", "amount"} becomes three entries: the node,
		// "." and "amount".
		getExpAsLinearList(expr, this.expr);
		this.associatedTableName = associatedTableName;
	}
	public void setExpr(Object expr){
		// A new list is made so the old fragments are dropped rather than appended to.
		this.expr = new ArrayList();
		getExpAsLinearList(expr, this.expr);
	}

	public String getAssociatedTableName() {
		return associatedTableName;
	}
	
	/**
	 * Dim names come before Agg names, duplicates are kept, and a node built without a table name
	 * adds null.
	 */
	private List<String> getAssociatedTableNameList() {
		List<String> assoTblName = new ArrayList<String>();
		List<AQLExpressionNode> dimNodes = getDimNodes();
		for (AQLExpressionNode node : dimNodes) {
			assoTblName.add(node.associatedTableName);
		}
		List<AQLExpressionNode> aggNodes = getAggNodes();
		for (AQLExpressionNode node : aggNodes) {
			assoTblName.add(node.associatedTableName);
		}
		return assoTblName;
	}
	
	public List<String> getSortedAssoTableNameList(DBGraphModel graphModel, AQLDBInterface aqlDBImpl,Long dbID, Long clusterID) {
		List<String> associatedTableList = getAssociatedTableNameList();
		// GraphUtil sorts the list in place, so the mutable ArrayList from
		// getAssociatedTableNameList is needed.
		GraphUtil.sortTablesNameList(graphModel, aqlDBImpl, associatedTableList,dbID, clusterID);	
		return associatedTableList;
	}
	
	public List<String> getInvTableName() {
		List<String> invTblName = new ArrayList<String>();
		List<AQLExpressionNode> tableNodes = getTableNodes();
		for (AQLExpressionNode node : tableNodes) {
			// A node from getTableNode holds exactly one String, the table name, at index 0.
			invTblName.add(node.expr.get(0).toString().trim());
		}
		return invTblName;
	}
	
	public IDHolder getBaseTableId(DBGraphModel graphModel, AQLDBInterface aqlDBImpl,Long dbID, Long clusterID){
		List<String> associatedTableList = getSortedAssoTableNameList( graphModel,  aqlDBImpl, dbID,  clusterID);
		// Needs at least one Dim or Agg node in the tree, otherwise get(0) throws
		// IndexOutOfBoundsException.
		String baseTable=associatedTableList.get(0);
		return aqlDBImpl.getTblIDFromDBTblName(baseTable, dbID, clusterID);
	}

	public boolean containsAgg(){
		return getAggNodes().size() > 0;
	}
	
	public boolean isAggNode(){
		return type.equals("Agg");
	}
	
	public List<AQLExpressionNode> getAggNodes(){
		return getNodes("Agg");
	}
	
	public List<AQLExpressionNode> getDimNodes(){
		return getNodes("Dim");
	}
	
	public List<AQLExpressionNode> getTableNodes(){
		return getNodes("TableName");
	}
	
	/**
	 * A matching node is collected but its children are not queued, so an Agg nested inside an Agg
	 * yields only the outer one; the root itself can match.
	 */
	private List<AQLExpressionNode> getNodes(String nodeType){
		List<AQLExpressionNode> nodeList = new ArrayList<AQLExpressionNode>();
		Queue<AQLExpressionNode> queue = new LinkedList<AQLExpressionNode>();
		
		queue.add(this);
		while(queue.size() > 0){
			AQLExpressionNode node = queue.remove();
			if(node.type.equals(nodeType)){
				nodeList.add(node);
			}else{
				queue.addAll(node.getChildNodes());
			}
		}
		return nodeList;
	}
	
	public List<AQLExpressionNode> getChildNodes(){
		List<AQLExpressionNode> childNodes = new ArrayList<AQLExpressionNode>();
		// String fragments are skipped; only nested nodes count as children.
		for(Object childExpr : expr) if(childExpr instanceof AQLExpressionNode) childNodes.add((AQLExpressionNode)childExpr);
		return childNodes;
	}
	
	@Override
	public String toString(){
		StringBuilder resultString = new StringBuilder();
		// A Dim node holding [TableName node "orders", ".", "amount"] prints "orders.amount",
		// because the child node prints its own fragments.
		for(Object o : expr) resultString.append(o.toString());
		return resultString.toString();
	}
	
	@Override
	public AQLExpressionNode clone(){
		// Strings are shared, while nodes are cloned recursively; the constructor re-flattens
		// newExpr, which already holds only Strings and nodes, so the structure is unchanged.
		List newExpr = new ArrayList();
		for(Object o : expr){
			if(o instanceof AQLExpressionNode) newExpr.add(((AQLExpressionNode)o).clone());
			else newExpr.add(o);
		}
		return new AQLExpressionNode(type, newExpr, associatedTableName);
	}
}

package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;
import com.zoho.nlp.datamodel.graph.DBGraphRelation;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JoinTree is created for each queryNode.
 * where tables/nodes connected based on relationship.
 * Tables related with expression are noted in nodes.
 * Expression nodes are noted here.
 */
class JoinTree implements AQLQBConstants, DBRelationConstants {
	AQLEngine queryIO = null;
	JoinNode baseNode = null;
	int joinNodeCount = 0;
	/**
	 * Every JoinNode adds its table here when constructed, so a table reached twice appears twice.
	 */
	List<String> invTables = new ArrayList<String>();						//list of relational table names		
	Map<String, List<List<Long>>> pathMap = new LinkedHashMap<>();
	Map<String, DBGraphRelation> relIdVsRelInfo = new HashMap<>();
	Map<AQLExpressionNode, JoinNode> expVsNodeMap = new HashMap<>();

	/*
	 * JoinTree constructor.
	 * Creates start node of JoinTree.
	 */
	JoinTree(String baseTable, AQLEngine queryIo) {
		// Pre-increment makes the base alias TC_1.
		baseNode = new JoinNode(baseTable, "TC_"+ ++joinNodeCount);
		this.queryIO = queryIo;
	}

	/*
	 * Constructs JoinTree with Join Nodes.
	 * Connects Join Nodes based on the relationship between them.
	 * Stores Expression nodes in JoinNodes.
	 */
	public void constructJoinTree(Object exp, String expType) throws Exception {

		/************************	variable declaration	************************/
		String associatedTable = null;
		Integer[] levelInfo = new Integer[3];
		JoinNode refNode = baseNode;		

		if(exp instanceof AQLExpressionNode){
			AQLExpressionNode expr = (AQLExpressionNode) exp;
			/************************	JOIN NODE INITIALIZATION STARTS	************************/
			associatedTable = expr.getSortedAssoTableNameList(queryIO.graphModel, queryIO.aqlDBImpl, queryIO.getDBID(), queryIO.getClusterID()).get(0);				//first of the sorted associated tables of the expression
			List<AQLExpressionNode> invTableNodes = expr.getTableNodes();						//gets expression table node list from Expression node
			List<DBGraphRelation> pathRelInfo = AQLQueryTreeUtil.getPathInfo(queryIO.graphModel, queryIO.aqlDBImpl, refNode.tableName, associatedTable, pathMap, relIdVsRelInfo, queryIO);		//path from the reference node to the associated table
			// Must be computed from the base-rooted path before constructJoinNode moves refNode.
			DBGraphRelation relInfoRefToDuplicate = getRelInfoRefToDuplicate(refNode, pathRelInfo);
			// levelInfo is filled as a side effect but never read in this class.
			refNode = constructJoinNode(refNode, pathRelInfo, levelInfo);						//JoinNode creation for each relation in a connected path 
			for(AQLExpressionNode table : invTableNodes){
				pathRelInfo = AQLQueryTreeUtil.getPathInfo(queryIO.graphModel, queryIO.aqlDBImpl, refNode.tableName, table.toString(), pathMap, relIdVsRelInfo, queryIO);
				// A fresh copy of that relation is not a key in the existing parents or childs
				// maps, so constructJoinNode creates a separate join node instead of reusing the
				// shared one.
				if(pathRelInfo.contains(relInfoRefToDuplicate)) {
					int index = pathRelInfo.indexOf(relInfoRefToDuplicate);
					pathRelInfo.set(index, new DBGraphRelation(relInfoRefToDuplicate));
				}
				JoinNode tblJoinNode = constructJoinNode(refNode, pathRelInfo, levelInfo);	//JoinNode creation for each table node
				expVsNodeMap.put(table, tblJoinNode);
			}
			expVsNodeMap.put(expr, refNode);
		}
		/************************	JOIN NODE INITIALIZATION ENDS	************************/

		/************************	FINAL JOIN NODE'S PROPERTY SETTING STARTS	************************/
		switch(expType){
		// Non-expression objects skip node construction and are added to the base node; any other
		// type string stores nothing.
		case "Dim" :
			refNode.associatedExpr.add((AQLExpressionNode) exp);			//expression node is stored in JoinNode
			break;
		case "Filter" :
			refNode.filterExpr.add((AQLExpressionNode) exp);				//expression node is stored in JoinNode
			break;
		case "Mdf" :
			refNode.mdfExpr.add((AQLExpressionNode) exp);					//expression node is stored in JoinNode
			break;
		default:
			break;
		}
		/************************	FINAL JOIN NODE'S PROPERTY SETTING ENDS		************************/
	}

	/**
	 * Walks the path from refNode, reusing an existing edge when the same relation key is already
	 * linked, else creating a node. Returns the last node reached.
	 */
	private JoinNode constructJoinNode(JoinNode refNode, List<DBGraphRelation> pathRelInfo, Integer[] levelInfo) {
		int level = 0;
		boolean prevTraversingUp = true, traversingUp = true;
		for(DBGraphRelation relInfo : pathRelInfo){
			String parentTable = relInfo.getParentTableName();
			String childTable = relInfo.getChildTableName();
			Integer relType = relInfo.getRelType();

			// Reuse is only by relation key, so a duplicated relation object forces a new branch.
			if(refNode.parents.containsKey(relInfo)){
				refNode = refNode.parents.get(relInfo);
				traversingUp = true;
				continue;
			}
			else if(refNode.childs.containsKey(relInfo)){
				refNode = refNode.childs.get(relInfo);
				traversingUp = false;
				continue;
			}
			JoinNode newNode = null;

			// Types 1 and 2 mirror each other: in type 1 the parent table is the tree parent, in
			// type 2 the child table is.
			if(relType == 1){
				if(refNode.tableName.equals(parentTable)){
					newNode = new JoinNode(childTable, "TC_"+ ++joinNodeCount);
					refNode.childs.put(relInfo, newNode);
					newNode.parents.put(relInfo, refNode);
					traversingUp = false;
				}
				else if(refNode.tableName.equals(childTable)){
					newNode = new JoinNode(parentTable, "TC_"+ ++joinNodeCount);
					refNode.parents.put(relInfo, newNode);
					newNode.childs.put(relInfo, refNode);
					traversingUp = true;
				}
			}
			else if(relType == 2){
				if(refNode.tableName.equals(parentTable)) {
					newNode = new JoinNode(childTable, "TC_"+ ++joinNodeCount);
					refNode.parents.put(relInfo, newNode);
					newNode.childs.put(relInfo, refNode);
					traversingUp = true;
				}else if(refNode.tableName.equals(childTable)){
					newNode = new JoinNode(parentTable, "TC_"+ ++joinNodeCount);
					refNode.childs.put(relInfo, newNode);
					newNode.parents.put(relInfo, refNode);
					traversingUp = false;
				}
			}
			else if(relType == 0){
				// Type 0 has no fixed direction and continues whichever direction the walk was
				// last going.
				if(refNode.tableName.equals(parentTable)) {
					newNode = new JoinNode(childTable, "TC_"+ ++joinNodeCount);
				}else if(refNode.tableName.equals(childTable)){
					newNode = new JoinNode(parentTable, "TC_"+ ++joinNodeCount);
				}

				// If neither table name matches, newNode stays null and the put stores a null
				// node.
				if(traversingUp){
					refNode.parents.put(relInfo, newNode);
					newNode.childs.put(relInfo, refNode);
				}
				else{
					refNode.childs.put(relInfo, newNode);
					newNode.parents.put(relInfo, refNode);
				}
			}
			else if(relType == 3){
				if(refNode.tableName.equals(parentTable)){
					newNode = new JoinNode(childTable, "TC_"+ ++joinNodeCount);
				}
				else if(refNode.tableName.equals(childTable)){
					newNode = new JoinNode(parentTable, "TC_"+ ++joinNodeCount);
				}
				traversingUp = false;
				refNode.childs.put(relInfo, newNode);
				newNode.parents.put(relInfo, refNode);
			}

			refNode = newNode;
			//getting depth of join Node and join path relationship
			if(prevTraversingUp != traversingUp){
				level++;
				prevTraversingUp = traversingUp;
			}
		}
		getLevelInfo(level, refNode, pathRelInfo, levelInfo);
		return refNode;
	}

	private void getLevelInfo(int level, JoinNode refNode, List<DBGraphRelation> pathRelInfo, Integer[] levelInfo){
		int relation = 0, queryDepth = 0;
		//Getting contact with base table by checking first rel of path
		if(pathRelInfo.size()>0){
			DBGraphRelation relInfo = pathRelInfo.get(0);
			String parentTable = relInfo.getParentTableName();
			String childTable = relInfo.getChildTableName();
			Integer relType = relInfo.getRelType();

			if(refNode.tableName.equals(childTable)){
				if(relType == 0 || relType == 1){
					relation = 1;
					// A first hop that goes up resets level to 1, overriding the count passed in.
					level =1;
				}else{
					relation = 2;
				}
			}else if(refNode.tableName.equals(parentTable)){
				if(relType == 0 || relType == 2){
					relation = 1;
					level =1;
				}else{
					relation = 2;
				}
			}
		}

		if(relation == 1){
			// (level-1)/2 is integer division before ceil, so level 4 gives 1, not 2.
			queryDepth = (int) Math.ceil((level-1)/2);
			if(level>1){
				relation = 3;
			}
		}else if(relation == 2){
			queryDepth = (int) Math.ceil((level)/2);
			if(level>1){
				relation = 4;
			}
		}
		levelInfo[0] = relation;
		levelInfo[1] = level;
		levelInfo[2] = queryDepth;
	}

	/**
	 * @param startNode
	 * @param pathRelInfo
	 * @return duplicate relationship in the path
	 */
	private DBGraphRelation getRelInfoRefToDuplicate(JoinNode startNode, List<DBGraphRelation> pathRelInfo) {
		// Finds the last relation where the walk turns from going up to going down; returns null
		// if the path ends going up.
		DBGraphRelation relInfoRefToDuplicate = null;
		boolean prevTraversingUp = true, traversingUp = true;
		String startTblName = startNode.tableName, nextTblName = null;

		for(DBGraphRelation relInfo : pathRelInfo){
			String parentTable = relInfo.getParentTableName();
			String childTable = relInfo.getChildTableName();
			Integer relType = relInfo.getRelType();

			if(startTblName.equals(parentTable)) {
				nextTblName = childTable;
				switch (relType) {
				case 1:		//fall through
				case 3:
					traversingUp = false;
					break;
				case 2:
					traversingUp = true;
					break;
				default:
					break;
				}
			}else if(startTblName.equals(childTable)){
				nextTblName = parentTable;
				switch (relType) {
				case 1:
					traversingUp = true;
					break;
				case 2:	//fall through
				case 3:
					traversingUp = false;
					break;
				default:
					break;
				}
			}

			if(prevTraversingUp != traversingUp){
				if(!traversingUp){
					relInfoRefToDuplicate = relInfo;
				}
			}
			prevTraversingUp = traversingUp;
			startTblName = nextTblName;

		}
		// An upward final direction discards any turn found earlier.
		if(traversingUp){
			relInfoRefToDuplicate = null;
		}
		return relInfoRefToDuplicate;
	}

	/**
	 * JoinNode contains property of associated table.
	 * Holds Expression nodes associated with table nodes.
	 *
	 */
	class JoinNode{
		String tableName, tableAlais;
		Map<DBGraphRelation, JoinNode> parents = new LinkedHashMap<>();	//parent nodes
		Map<DBGraphRelation, JoinNode> childs = new LinkedHashMap<>();		//child nodes
		List<AQLExpressionNode> associatedExpr = new ArrayList<AQLExpressionNode>();			//actual expression nodes associated with table node
		List<AQLExpressionNode> filterExpr = new ArrayList<AQLExpressionNode>();				//filter expression nodes associated with table node
		List<AQLExpressionNode> mdfExpr = new ArrayList<AQLExpressionNode>();					//modifier expression nodes associated with table node

		/* JoinNode constructor */
		public JoinNode(String tableName, String tableAlais){
			this.tableName = tableName;
			this.tableAlais = tableAlais;
			invTables.add(tableName);
		}

		@Override
		public String toString(){
			return tableName;
		}
	}
}

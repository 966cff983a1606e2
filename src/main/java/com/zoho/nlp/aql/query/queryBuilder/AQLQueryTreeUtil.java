/*
 * Builds the join tree for a query node and finds the relation paths between its tables.
 * constructTree feeds each table-bearing expression into JoinTree.constructJoinTree, which calls
 * the name-based getPathInfo. That method resolves names to IDs, gets a grouped path from getPath
 * and records it. It then passes the path to the other getPathInfo, which collapses each group of
 * relation IDs into one relation through a shared cache.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.graph.AQLRelationUtil;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.DBGraphRelation;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;
import com.zoho.nlp.datamodel.graph.GraphUtil;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Util methods used in JoinTree construction.
 */
public class AQLQueryTreeUtil implements AQLQBConstants, DBRelationConstants {

	/**
	 * @param queryNode
	 * @return JoinTree constructed for the given query node
	 * @throws Exception
	 */
	public static JoinTree constructTree(AQLQueryNode queryNode) throws Exception {
		// The tree starts from one base-table node, and later calls reuse nodes already linked by
		// a matching relation, so the order below decides which expressions create nodes.
		JoinTree queryTree = new JoinTree(queryNode.baseTable, queryNode.queryIO);
		for(AQLExpressionNode exprNode : queryNode.selDim){			//construct tree for SELECT dimensions
			queryTree.constructJoinTree(exprNode, "Dim");
		}
		for(AQLExpressionNode exprNode : queryNode.filDim){			//construct tree for FILTER dimensions
			queryTree.constructJoinTree(exprNode, "Filter");
		}
		for(AQLExpressionNode exprNode : queryNode.selMea){			//construct tree for SELECT measures
			// A measure's child expressions are placed as dimensions, while the measure itself
			// stays on the base node.
			for(AQLExpressionNode dimExprNode : exprNode.getChildNodes()){
				queryTree.constructJoinTree(dimExprNode, "Dim");
			}
			queryTree.baseNode.associatedExpr.add(exprNode);		//measure expression is held by the base node
		}
		for(AQLExpressionNode exprNode : queryNode.filMea){			//construct tree for FILTER Aggregate measures
			// Aggregate filters only add their dimension nodes; the filter measure itself is not
			// attached to any node.
			for(AQLExpressionNode dimExprNode : exprNode.getDimNodes()){
				queryTree.constructJoinTree(dimExprNode, "Dim");
			}
		}
		/*----------------MODIFIERS----------------*/
		for(AQLQueryNode mdfNode : queryNode.mdf.keySet()){			//construct tree for MODIFIERS
			// Only the selected dimensions of each modifier query node are placed, tagged as
			// modifiers.
			for(AQLExpressionNode dimExprNode : mdfNode.selDim){
				queryTree.constructJoinTree(dimExprNode, "Mdf");
			}
		}
		return queryTree;
	}
	
	public static List<List<Long>> getPath(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, IDHolder fromTableId, IDHolder toTableId, AQLEngine queryIO) throws Exception{
		List<List<Long>> groupedPathList = new ArrayList<>();
		String baseTable = queryIO.getBaseTableForTree();
		if(baseTable!=null){
			IDHolder baseTableID = aqlDBImpl.getTblIDFromDBTblName(baseTable, queryIO.getDBID(), queryIO.getClusterID());
			// A set base table that differs from the source is used as a pivot. Both paths start
			// at the base, the groups they share at the start are dropped, and the source side is
			// reversed. For example, [[1],[2]] and [[1],[3]] give [[2],[3]].
			if(!baseTableID.equals(fromTableId)){
				List<Long> path1 = GraphUtil.getPath(graphModel, aqlDBImpl, baseTableID, fromTableId, queryIO);
				List<Long> path2 = GraphUtil.getPath(graphModel, aqlDBImpl, baseTableID, toTableId, queryIO);
				List<List<Long>> groupedPath1 = GraphUtil.getGroupedRelPathList(graphModel, path1);
				List<List<Long>> groupedPath2 = GraphUtil.getGroupedRelPathList(graphModel, path2);
				//drop the common prefix of both paths from the base table
				while(true){
					if(groupedPath1.size()>0 && groupedPath2.size()>0){
						// Only the first path's head group is sorted, and the two head groups are
						// compared by their string form.
						Collections.sort(groupedPath1.get(0));
						if(groupedPath1.get(0).toString().equals(groupedPath2.get(0).toString())){
							groupedPath1.remove(0);
							groupedPath2.remove(0);
						}
						else{
							break;
						}
					}
					else{
						break;
					}
				}
				Collections.reverse(groupedPath1);
				groupedPathList.addAll(groupedPath1);
				groupedPathList.addAll(groupedPath2);
				return groupedPathList;
			}
		}
		// A direct path is used when no base table is set or the source is the base table itself.
		List<Long> path = GraphUtil.getPath(graphModel, aqlDBImpl, fromTableId, toTableId, queryIO);
		groupedPathList = GraphUtil.getGroupedRelPathList(graphModel, path);
		return groupedPathList;
	}
	
	public static List<DBGraphRelation> getPathInfo(DBGraphModel graphModel, List<List<Long>> path, Map<String, DBGraphRelation> relIdVsRelInfo, Long dbID) throws Exception {
		List<DBGraphRelation> pathRelInfo = new ArrayList<>();
		for(List<Long> groupedRelId : path) {
			// The cache key is the list's text without brackets, so [4, 7] becomes "4, 7".
			String relIdStr = groupedRelId.toString();
			relIdStr = (String) relIdStr.subSequence(1, relIdStr.length()-1);
			DBGraphRelation relInfo;
			
			if(relIdVsRelInfo.containsKey(relIdStr)) {
				relInfo = relIdVsRelInfo.get(relIdStr);
			}
			else {
				// On a cache miss, each relation is fetched and folded left to right with
				// getMergedRel; the first next() needs the group to hold at least one ID.
				Iterator<Long> relIte = groupedRelId.iterator();
				relInfo = AQLRelationUtil.getRelInfoByRelId(graphModel, relIte.next());
				while(relIte.hasNext()) {
					DBGraphRelation nextRelInfo = AQLRelationUtil.getRelInfoByRelId(graphModel, relIte.next());
					relInfo = DBGraphRelation.getMergedRel(relInfo, nextRelInfo, dbID);
				}
				relIdVsRelInfo.put(relIdStr, relInfo);
			}
			pathRelInfo.add(relInfo);
		}
		return pathRelInfo;
	}
	
	public static List<DBGraphRelation> getPathInfo(DBGraphModel graphModel, AQLDBInterface aqlDBImpl, String fromTable, String toTable, Map<String, List<List<Long>>> pathMap, Map<String, DBGraphRelation> relIdVsRelInfo, AQLEngine queryIO) throws Exception {
		IDHolder fromTableId = aqlDBImpl.getTblIDFromDBTblName(fromTable, queryIO.getDBID(), queryIO.getClusterID());
		IDHolder toTableId = aqlDBImpl.getTblIDFromDBTblName(toTable, queryIO.getDBID(), queryIO.getClusterID());
		List<List<Long>> path = AQLQueryTreeUtil.getPath(graphModel, aqlDBImpl, fromTableId, toTableId, queryIO);
		// The key joins the two IDs' string forms with an underscore. An empty path is recorded in
		// neither map and yields an empty relation list.
		String key = fromTableId+"_"+toTableId;
		if(path.size()>0) {
			pathMap.put(key, path);
			queryIO.pathMap.put(key, path);
		}
		return AQLQueryTreeUtil.getPathInfo(graphModel, path, relIdVsRelInfo, queryIO.getDBID());
	}
}

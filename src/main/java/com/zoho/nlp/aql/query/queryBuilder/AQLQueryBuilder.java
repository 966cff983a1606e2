/*
 * The constructor runs the whole build, so the select query and the table ids are ready as soon as
 * the builder exists. AQLQueryNode splits the engine's query, the expressions name the tables, and
 * every table node gets its alias before any expression is turned into text, so the aliases appear
 * in the select, WHERE and HAVING parts.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;
import com.zoho.nlp.datamodel.graph.DBGraphRelation;
import com.zoho.nlp.datamodel.graph.DBRelationConstants;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the SQL select of the query held by an AQLEngine: the selected expressions, the tables
 * joined along the relations of the graph model (one alias per join node), plain filters in
 * WHERE, aggregate filters in HAVING, grouping by the selected dimensions when the query is
 * summarized, then order, limit and offset.
 */
class AQLQueryBuilder implements AQLQBConstants, DBRelationConstants {

	private final AQLEngine queryIO;
	private final AQLSelectQuery queryObj = new AQLSelectQuery();
	private final Set<IDHolder> invTableObjIds = new LinkedHashSet<>();

	AQLQueryBuilder(AQLEngine queryIO) throws Exception {
		this.queryIO = queryIO;
		build();
	}

	AQLSelectQuery getQueryObj() {
		return queryObj;
	}

	Set<IDHolder> getInvTableObjIds() {
		return invTableObjIds;
	}

	private void build() throws Exception {
		AQLEngine.ZAQueryConstructor query = queryIO.query;
		AQLQueryNode queryNode = new AQLQueryNode(queryIO, query);
		// Expressions come in the order selected dimensions, selected measures, plain filters,
		// aggregate filters; modifier queries are not part of this list.
		List<AQLExpressionNode> allExpr = queryNode.getAllExpressions();
		if (query.selExp.isEmpty()) {
			throw new Exception("AQL query has no column to select");
		}
		AQLDBInterface aqlDBImpl = queryIO.aqlDBImpl;
		Long dbID = queryIO.getDBID();
		Long clusterID = queryIO.getClusterID();

		Set<String> tables = new LinkedHashSet<>();
		for (AQLExpressionNode expr : allExpr) {
			tables.addAll(expr.getInvTableName());
		}
		for (String table : tables) {
			invTableObjIds.add(aqlDBImpl.getTblIDFromDBTblName(table, dbID, clusterID));
		}

		// A single table needs no join; every table node is printed as the alias TC_1.
		if (tables.size() == 1) {
			String table = tables.iterator().next();
			queryNode.baseTable = table;
			String alias = TABLE_ALIAS_PREFIX + 1;
			for (AQLExpressionNode expr : allExpr) {
				for (AQLExpressionNode tableNode : expr.getTableNodes()) {
					tableNode.setExpr(alias);
				}
			}
			queryObj.fromClause = quote(table) + " AS " + alias;
		} else {
			// A base table given by the engine wins; otherwise AQLQBUtil picks it from the graph
			// model and the expressions.
			queryNode.baseTable = queryIO.getBaseTableForTree() != null ? queryIO.getBaseTableForTree()
					: AQLQBUtil.getBaseTableName(queryIO.graphModel, aqlDBImpl, allExpr, dbID, clusterID);
			JoinTree joinTree = AQLQueryTreeUtil.constructTree(queryNode);
			// Every table node of every expression is now held by a join node: it is printed as that
			// node's alias.
			for (Map.Entry<AQLExpressionNode, JoinTree.JoinNode> entry : joinTree.expVsNodeMap.entrySet()) {
				if (NODE_TABLE.equals(entry.getKey().type)) {
					entry.getKey().setExpr(entry.getValue().tableAlais);
				}
			}
			JoinTree.JoinNode baseNode = joinTree.baseNode;
			queryObj.fromClause = quote(baseNode.tableName) + " AS " + baseNode.tableAlais;
			// Code 2 gives LEFT JOIN; any other join type, including 1, gives INNER JOIN.
			String joinKeyword = query.joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ";
			Set<JoinTree.JoinNode> visited = new HashSet<>();
			visited.add(baseNode);
			addJoins(baseNode, visited, joinKeyword, dbID);
		}

		List<String> dimExprs = new ArrayList<>();
		for (AQLExpressionNode expr : query.selExp) {
			String exprStr = expr.toString();
			queryObj.selectCols.add(exprStr);
			if (!expr.containsAgg()) {
				dimExprs.add(exprStr);
			}
		}
		for (AQLExpressionNode expr : queryNode.filDim) {
			queryObj.whereCriteria.add(expr.toString());
		}
		for (AQLExpressionNode expr : queryNode.filMea) {
			queryObj.havingCriteria.add(expr.toString());
		}
		// Any aggregate in the select or HAVING part forces grouping by the non-aggregate selected
		// expressions, even when the query is not marked summarized.
		boolean hasAgg = !queryNode.selMea.isEmpty() || !queryNode.filMea.isEmpty();
		if (query.summarize || hasAgg) {
			queryObj.groupByCols.addAll(dimExprs);
		}
		if (query.order != null) {
			// Each key is a select position and TRUE means ascending; false or null gives DESC,
			// e.g. {1=true, 3=false} becomes 1 ASC, 3 DESC.
			for (Map.Entry<Integer, Boolean> order : query.order.entrySet()) {
				queryObj.orderByCols.add(order.getKey() + (Boolean.TRUE.equals(order.getValue()) ? " ASC" : " DESC"));
			}
		}
		queryObj.limit = query.limit;
		queryObj.offset = query.offset;
	}

	/**
	 * Joins every node reached from the given one, depth first, on the relation that links them.
	 */
	private void addJoins(JoinTree.JoinNode node, Set<JoinTree.JoinNode> visited, String joinKeyword, Long dbID) throws Exception {
		// Children come before parents; a node already visited is skipped, so each table is joined
		// only once even when relations form a cycle.
		List<Map<DBGraphRelation, JoinTree.JoinNode>> links = new ArrayList<>();
		links.add(node.childs);
		links.add(node.parents);
		for (Map<DBGraphRelation, JoinTree.JoinNode> link : links) {
			for (Map.Entry<DBGraphRelation, JoinTree.JoinNode> entry : link.entrySet()) {
				JoinTree.JoinNode other = entry.getValue();
				if (other == null || !visited.add(other)) {
					continue;
				}
				DBGraphRelation relation = entry.getKey();
				// The node is the parent only when its table is the relation's parent table and
				// the other's is not; otherwise the other node is the parent.
				boolean nodeIsParent = node.tableName.equals(relation.getParentTableName()) && !other.tableName.equals(relation.getParentTableName());
				JoinTree.JoinNode parent = nodeIsParent ? node : other;
				JoinTree.JoinNode child = nodeIsParent ? other : node;
				String condition = relation.getJoinCondition(dbID, parent.tableName, parent.tableAlais, child.tableName, child.tableAlais);
				queryObj.joins.add(joinKeyword + quote(other.tableName) + " AS " + other.tableAlais + " ON " + condition);
				// Recursing after writing the join puts every table after the one it links to, so
				// its ON condition names only aliases already in the query.
				addJoins(other, visited, joinKeyword, dbID);
			}
		}
	}

	/**
	 * Names already starting with a backtick or double quote are left as given; others are wrapped
	 * in backticks with inner backticks doubled, e.g. a`b becomes `a``b`.
	 */
	static String quote(String name) {
		if (name.startsWith("`") || name.startsWith("\"")) {
			return name;
		}
		return "`" + name.replace("`", "``") + "`";
	}
}

/*
 * Built once per query by splitting each select and filter expression on whether it contains an
 * aggregate, and recursing into every modifier query so each becomes its own node, kept with its
 * filter mode in insertion order.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One level of a query split for building: selected dimensions and measures, plain and aggregate
 * filters, and the modifier queries with their filter mode.
 */
class AQLQueryNode implements AQLQBConstants {

	/**
	 * Left null here; AQLQueryBuilder sets it once it has chosen the base table.
	 */
	String baseTable = null;
	AQLEngine queryIO = null;
	List<AQLExpressionNode> selDim = new ArrayList<>();
	List<AQLExpressionNode> selMea = new ArrayList<>();
	List<AQLExpressionNode> filDim = new ArrayList<>();
	List<AQLExpressionNode> filMea = new ArrayList<>();
	Map<AQLQueryNode, Boolean> mdf = new LinkedHashMap<>();

	AQLQueryNode(AQLEngine queryIO, AQLEngine.ZAQueryConstructor query) {
		this.queryIO = queryIO;
		for (AQLExpressionNode node : query.selExp) {
			(node.containsAgg() ? selMea : selDim).add(node);
		}
		for (AQLExpressionNode node : query.filExp) {
			(node.containsAgg() ? filMea : filDim).add(node);
		}
		for (Map.Entry<AQLEngine.ZAQueryConstructor, Boolean> entry : query.mdfExp.entrySet()) {
			mdf.put(new AQLQueryNode(queryIO, entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Returns a new list on each call, so adding to it does not change the node; modifier
	 * expressions are not included.
	 */
	List<AQLExpressionNode> getAllExpressions() {
		List<AQLExpressionNode> all = new ArrayList<>(selDim);
		all.addAll(selMea);
		all.addAll(filDim);
		all.addAll(filMea);
		return all;
	}
}

/*
 * Weights for the DB-level meta-property rank; DBLevelMetaPropertyRankHolder.getRank multiplies
 * its priority score by 0.90 and its column-property score by 0.1, which sum to 1.
 */
package com.zoho.nlp.raz.ranking.property.metaproperty.dblevel;

public class DBLevelMetaPropertyRankConstants 
{
	public static final double METAPROPERTYRANK_TABLEPRIORITY_CONTRIBUTION = 0.25;
	public static final double METAPROPERTYRANK_COLUMNPRIORITY_CONTRIBUTION = 0.50;
	public static final double METAPROPERTYRANK_PRIORITY_CONTRIBUTION = 0.90;

	public static final double METAPROPERTYRANK_COLUMNPROPERTY_CONTRIBUTION = 0.1;
}

/*
 * Holds one column's table priority, column priority and column property and scores them for the
 * DB_LEVEL_PROPERTY stage of MetaPropertyRankCollector. getRank gets two sub-scores between 0 and
 * 1 from DBLevelMetaPropertyRankUtil and weights them 0.9 and 0.1, so the rank also stays between
 * 0 and 1.
 */
package com.zoho.nlp.raz.ranking.property.metaproperty.dblevel;

import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.ranking.property.metaproperty.MetaPropertyRankHolderInterface;

public class DBLevelMetaPropertyRankHolder implements  MetaPropertyRankHolderInterface<DBLevelMetaPropertyRankHolder>
{
	private final TablePriority tablePriority;
	private final ColumnPriority columnPriority;
	private final ColumnProperty columnProperty;
	private final ColumnType columnType;
	private final Boolean isPrimaryOrLookup;
	
	public DBLevelMetaPropertyRankHolder(TablePriority tablePriority,ColumnPriority columnPriority,ColumnProperty columnProperty,ColumnType columnType, Boolean isPrimaryOrLookup) 
	{
		this.tablePriority = tablePriority;
		this.columnPriority = columnPriority;
		this.columnProperty = columnProperty;
		this.columnType = columnType;
		this.isPrimaryOrLookup = isPrimaryOrLookup;
	}

	@Override
	public DBLevelMetaPropertyRankHolder updateRank(Object obj) 
	{
		// Returns the argument itself, so in a collector the newest holder replaces the stored
		// one; a null argument yields null and another type throws ClassCastException.
		return (DBLevelMetaPropertyRankHolder) obj;
	}

	@Override
	public Double getRank() 
	{
		// Example: table HIGH and column DEFAULT give a priority score of (1.0 + 0.5) / 2 = 0.75,
		// and a PRIMARY column gives 0.25, so the rank is 0.9 * 0.75 + 0.1 * 0.25 = 0.7.
		Double rank = DBLevelMetaPropertyRankConstants.METAPROPERTYRANK_PRIORITY_CONTRIBUTION * DBLevelMetaPropertyRankUtil.getPriorityScoreforColumn(tablePriority, columnPriority) +
				DBLevelMetaPropertyRankConstants.METAPROPERTYRANK_COLUMNPROPERTY_CONTRIBUTION * DBLevelMetaPropertyRankUtil.getColumnPropertyScore(columnProperty, isPrimaryOrLookup);
		return rank;
	}

	@Override
	public String toString() 
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("DBLevelMetaPropertyRankHolder").append("\t");
		stringBuilder.append("TablePriority-").append(tablePriority).append("\t");
		stringBuilder.append("ColumnPriority-").append(columnPriority).append("\t");
		stringBuilder.append("ColumnProperty-").append(columnProperty).append("\t");
		stringBuilder.append("isPrimaryOrLookup-").append(isPrimaryOrLookup).append("\n");
		return stringBuilder.toString();
	}
}

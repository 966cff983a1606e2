/*
 * Maps table priority, column priority and column property to scores between 0 and 1 for
 * DBLevelMetaPropertyRankHolder.
 */
package com.zoho.nlp.raz.ranking.property.metaproperty.dblevel;

import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;

public class DBLevelMetaPropertyRankUtil 
{
	public static double getColumnPriorityScore(ColumnPriority columnPriority) 
	{
		// HIGH, MEDIUM, DEFAULT and LOW score 1.0, 0.75, 0.5 and 0.25; null or any other constant
		// scores 0.
		double score = 0;
		if(columnPriority != null)
		{
			switch (columnPriority) 
			{
				case HIGH:
					score = 1.0;
					break;
				case MEDIUM:
					score = 0.75;
					break;
				case DEFAULT:
					score = 0.5;
					break;
				case LOW:
					score = 0.25;
					break;
			}
		}
		return score;
	}
	
	public static double getTablePriorityScore(TablePriority tablePriority) 
	{
		double score = 0;
		if(tablePriority != null)
		{
			switch (tablePriority) 
			{
				case HIGH:
					score = 1.0;
					break;
				case MEDIUM:
					score = 0.75;
					break;
				case DEFAULT:
					score = 0.5;
					break;
				case LOW:
					score = 0.25;
					break;
			}
		}
		return score;
	}
	
	public static double getColumnPropertyScore(ColumnProperty columnProperty, Boolean isPrimaryOrLookup) 
	{
		double score = 0;
		if(columnProperty != null)
		{
			// PRIMARY scores 0.25 and LOOKUP 0; any other property scores 1.0 unless
			// isPrimaryOrLookup is true, which drops it to 0.125, and a null property scores 0.
			if(columnProperty == ColumnProperty.PRIMARY)
			{
				score = 0.25;
			}
			else if(columnProperty == ColumnProperty.LOOKUP)
			{
				score = 0;
			}
			else
			{				
				if(isPrimaryOrLookup == null || !isPrimaryOrLookup)
				{
					score = 1.0;
				}
				else
				{
					score = 0.125;
				}
				
			}
		}
		return score;
	}
	public static double getColumnTypeScore(ColumnType columnType, Datatype scalarType) 
	{
		return 1;
	}

	public static double getPriorityScoreforColumn(TablePriority tablePriority, ColumnPriority columnPriority) 
	{
		double tableScore = getTablePriorityScore(tablePriority);
		double columnScore = getColumnPriorityScore(columnPriority);
		// The two scores are averaged only when a column priority is given; otherwise the table
		// score stands alone, so table LOW gives 0.25 without a column priority and (0.25 + 1.0) /
		// 2 = 0.625 with column HIGH.
		if (columnPriority != null)
		{
			return (tableScore + columnScore) / 2;
		}
		return tableScore;
	}
}

/*
 * Describes one table or column matched from a user query, joining metadata read from an NLPTable
 * with per-query state such as the wording matched, its span, chosen values and ranks. Every
 * column lookup goes through table.getColumn(columnID) and runs only when a column ID was given;
 * without one, most getters return null and log at FINE. Ranks are kept twice: a map of RankHolder
 * per RankStage, merged on repeat updates and filled with per-stage defaults on lookup, and a
 * RankCollector from the configured NLPRanker for the interface-based ranks. A byte index ties the
 * matched wording to the column's synonym list.
 */
package com.zoho.nlp;

import com.zoho.nlp.datamodel.DataModelConstants;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnDetails;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.DefaultType;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.TablePriority;
import com.zoho.nlp.datamodel.meta.integration.ConnectorIDHolder;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.dbmeta.RelationalDistanceRank;
import com.zoho.nlp.matchfinder.dbmeta.UsageFrequencyRank;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ranking.NLPRanker;
import com.zoho.nlp.ranking.RankCollector;
import com.zoho.nlp.ranking.datamodel.RankHolderInterface;
import com.zoho.nlp.ranking.datamodel.RankStageInterface;
import com.zoho.nlp.scalarIdentifier.SRL.ColumnSRLFunctionType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.treedatastructure.Leaf;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class MetaDataInfo implements ColumnDetails
{
	private static final Logger LOGGER = Logger.getLogger(MetaDataInfo.class.getName());
	
	private final NLPTable table;
	private final Long columnID; //if user dont select a column it will be null
	private final Long clusterID;
	/**
	 * When set, takes precedence over the synonym index in getColumnNameUsedInQuery.
	 */
	private String columnNameUsed;
	
	/**
	 * Insertion-ordered and free of duplicates; setColumnDataUsed can replace it with whatever set
	 * the caller passes.
	 */
	private Set<String> columnDataUsed;
	private Integer uniqueID;
	private Boolean isColumnSelected;//to know the user really want this column or applied from our side.
	private Leaf matchInfo;
	private Boolean showTableNameInUI;
	/**
	 * Fixed from whether columnID is non-null; it guards every table.getColumn call below.
	 */
	private final Boolean isColumnInformationAvailable;
	
	/**
	 * The copy constructor shares this very map with its source, so rank updates through either
	 * object show in both; clone builds a separate one.
	 */
	private final HashMap<RankStage, RankHolder> rankMap; 
	
	private String query;
	private Span matchSpan;
	
	/**
	 * Position of the matched wording in the column's synonyms; -1 means none is known.
	 */
	private Byte index;
	/**
	 * Backs getRank(), getRankHolder and setRankHolder, independently of rankMap.
	 */
	private final RankCollector rankCollector;
	
	public MetaDataInfo(NLPTable nlpTable, Long columnID, Long clusterID)
	{
		this.table = nlpTable;
		this.columnID = columnID;
		this.clusterID = clusterID;
		
		this.rankMap = new HashMap<RankStage, RankHolder>();
		this.isColumnSelected = Boolean.FALSE;
		this.columnNameUsed=null;
		this.matchInfo=null;
		this.showTableNameInUI = Boolean.TRUE;
		this.isColumnInformationAvailable = (columnID != null) ? Boolean.TRUE : Boolean.FALSE;
		this.columnDataUsed = new LinkedHashSet<String>();
		this.index = -1;
		// Each instance asks the configured ranker for its collector at construction.
		NLPRanker nlpRanker = NLPUtil.getNLPRankerImpl();
		this.rankCollector = nlpRanker.getRankCollector();
	}

	

	/**
	 * Copies the table, IDs, flags, match info and the rank map reference, but restarts the data
	 * used as empty and the index at -1, takes a new collector, and leaves query, span and unique
	 * ID null.
	 */
	public MetaDataInfo(MetaDataInfo metaDataInformation)
	{
		this.table = metaDataInformation.table;
		this.columnID = metaDataInformation.columnID;
		this.clusterID = metaDataInformation.clusterID;
		this.rankMap = metaDataInformation.rankMap;
		this.isColumnSelected = metaDataInformation.isColumnSelected;
		this.columnNameUsed=metaDataInformation.columnNameUsed;
		this.matchInfo=metaDataInformation.matchInfo;
		this.showTableNameInUI = metaDataInformation.showTableNameInUI;
		this.isColumnInformationAvailable = metaDataInformation.isColumnInformationAvailable;
		this.columnDataUsed = new LinkedHashSet<String>();
		this.index = -1;
		
		NLPRanker nlpRanker = NLPUtil.getNLPRankerImpl();
		this.rankCollector = nlpRanker.getRankCollector();
	}

	public void updateRank(RankStage rankStage, RankHolder rankHolder)
	{
		this.updateRank(rankStage,rankHolder,Boolean.FALSE);
	}
	
	
	/**
	 * forceRemoveAndUpdate replaces any stored holder. Otherwise an existing holder for the stage
	 * is passed to rankHolder.updateRank and its return value is stored, and a new stage is stored
	 * as given. The flag is unboxed, so it must not be null.
	 */
	public void updateRank(RankStage rankStage, RankHolder rankHolder,Boolean forceRemoveAndUpdate)
	{
		if(forceRemoveAndUpdate)
		{
			rankMap.put(rankStage,rankHolder);
		}
		else
		{
		if(rankMap.containsKey(rankStage))
		{
			rankMap.put(rankStage, rankHolder.updateRank(rankMap.get(rankStage)));
		}
		else
		{
			rankMap.put(rankStage, rankHolder);
		}
		}
	}
	
	/**
	 * Each entry goes through the merging updateRank. A null map is ignored, and an exception is
	 * logged and ends the loop, keeping the entries already applied.
	 */
	public void setRank(HashMap<RankStage, RankHolder> rankMap)
	{
		try
		{
			if(rankMap!=null)
			{
				for(Map.Entry<RankStage, RankHolder> entry : rankMap.entrySet())
				{
					RankStage rankStage = entry.getKey();

					RankHolder rankholder = entry.getValue();						
					this.updateRank(rankStage, rankholder);
				}
			}								
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured",e);
		}
	}
	
	public void setQuery(String query)
	{
		this.query=query;
	}
	
	public void setMatchSpan(Span span)
	{
		this.matchSpan=span;
	}

	public void setColumnNameUsedInQuery(String name)
	{
		this.columnNameUsed=name;
		
		// Records where name sits in the synonyms so later lookups can return that synonym; the
		// int is narrowed to byte.
		int index = NLPUtil.getIndexOf(this.getSynonyms(), name);
		
		this.index = (byte)index;
	}
	
	public void setUniqueID(Integer uniqueID)
	{
		this.uniqueID=uniqueID;
	}
	
	public void setMatchInfo(Leaf matchInfo)
	{
		this.matchInfo=matchInfo;
	}
	
	public void setTableNameUIStatus(Boolean showTableInUI)
	{
		this.showTableNameInUI = showTableInUI;
	}
	
	public void addColumnDataUsed(String columnDataUsed)
	{
		this.columnDataUsed.add(columnDataUsed);
	}
	
	public void addColumnDataUsed(Set<String> columnDataUsed)
	{
		this.columnDataUsed.addAll(columnDataUsed);
	}
	
	public void setColumnDataUsed(Set<String> columnDataUsed)
	{
		this.columnDataUsed=columnDataUsed;
	}
	public void markColumnAsSelectedByUser(Boolean status)
	{
		this.isColumnSelected=status;
	}

	public void setMatchIndex(byte index)
	{
		this.index=index;
	}
	
	public Integer getUniqueID()
	{
		return uniqueID;
	}
	
	public Long getClusterID()
	{
		return clusterID;
	}	

	public Long getTableID()
	{
		return table.getTableID();
	}

	public String getTableName()
	{
		return table.getTableName();
	}
	
	public Integer getTableUsageCount()
	{
		return table.getUsageCount();
	}
	
	public Boolean isTableFavourite()
	{
		return table.isFavorite();
	}

	public Boolean isColumnSelectedByUser()
	{
		return isColumnSelected;
	}

	public Long getColumnID()
	{
		return columnID;
	}

	/**
	 * Pattern for the column getters below: read from the table's column when a column ID exists,
	 * else log at FINE and return null or a default.
	 */
	public String getColumnName()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getColumnName();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	/**
	 * Picks, in order, the explicit name, then the synonym at index, then the column name.
	 * Example: with no explicit name, synonyms {"rev","sales"} and index 1 give "sales"; index -1
	 * gives the column's own name.
	 */
	public String getColumnNameUsedInQuery()
	{
		if(this.isColumnInformationAvailable)
		{
			if(columnNameUsed!=null)
				return columnNameUsed;
			else
			{
			String[] synonyms = this.getSynonyms();
			
			if(synonyms!=null && synonyms.length>0 && index!=-1)
			{
				return synonyms[index];
			}
			
			return getColumnName();
			}
		}

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	public String[] getColumnDataUsed()
	{
		return columnDataUsed.toArray(new String[columnDataUsed.size()]);
	}

	public ColumnType getColumnType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getColumnType();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	public String getDateFormat()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getColumnFormat();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	public Datatype getScalarType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getPredictedDataType();
		
		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	public ColumnProperty getColumnProperty()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getColumnProperty();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}

	/**
	 * Unlike most getters, this returns null without logging.
	 */
	public ColumnPriority getColumnPriority()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getColumnPriority();
		
		return null;
	}
	
	public String[] getSynonyms()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getSynonyms();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public int getUsageCount()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getUsageCount();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		// Returns 0 rather than null, since the return type is int.
		return 0;
	}
	
	public DefaultType getDefaultType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getDefaultType();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Datatype getPredictedDataType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getPredictedDataType();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Datatype getPredictedBaseDataType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getPredictedBaseDataType();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Function getScalarDimensionFunction()
	{
		if(this.isColumnInformationAvailable)
		{
			if (table.getColumn(columnID).getScalarDimensionFunction() != null)
				return table.getColumn(columnID).getScalarDimensionFunction();
			
			return null;
		}

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Function getScalarMeasureFunction()
	{
		if(this.isColumnInformationAvailable)
		{
			if (table.getColumn(columnID).getScalarMeasureFunction() != null)
				return table.getColumn(columnID).getScalarMeasureFunction();
			
			return null;
		}

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Boolean isPrimaryOrLookupColumn()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).isPrimaryOrLookupColumn();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		// Returns FALSE rather than null when no column is known.
		return Boolean.FALSE;
	}
	
	public ColumnSRLFunctionType getSRLType()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getSRLType();

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	public Boolean showTableInUI()
	{
		return showTableNameInUI;
	}
	
	/**
	 * A column counts as default when it has any DefaultType; the result is null when no column is
	 * known.
	 */
	public Boolean isDefaultColumn()
	{
		if(this.isColumnInformationAvailable)
			return (table.getColumn(columnID).getDefaultType() != null);

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
	
	/**
	 * A match without a column ID stands for the table as a whole.
	 */
	public Boolean isTableAlone()
	{
		Long columnID = this.getColumnID();
		
		if(columnID==null)
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * A stored holder wins. Otherwise a fresh default for the stage is returned without being
	 * stored: DataModel gets MISC with probability 0.0, RelationalDistance the largest double,
	 * UsageFrequency Integer.MIN_VALUE and MAX_VALUE, and Function, DataMatch and UniqueDataCount
	 * null.
	 */
	public RankHolder getRank(RankStage rankStage)
	{
		if(rankMap.containsKey(rankStage))
		{
			return rankMap.get(rankStage);
		}
		else
		{
			switch(rankStage)
			{
				case DataModel:
				{
					return new DBMetaRank(DBMetaMatchStage.MISC, 0.0);
				}

				case Function:
				{
					return null;

				}

				case RelationalDistance:
				{
					return new RelationalDistanceRank(Double.MAX_VALUE);

				}

				case UsageFrequency:
				{
					return new UsageFrequencyRank((Integer.MIN_VALUE), (Integer.MAX_VALUE));
				}
				
				case DataMatch:
					return null;
					
				case UniqueDataCount:
					return null;
					
				default:
					// Reached only by a RankStage value with no case above.
					LOGGER.log(Level.SEVERE, " Please add Missing rank stage to get appropriate default value");
					return null;
			}
		}
	}

	public IDHolder getIDHolder()
	{
		// Built anew on each call from cluster, table and column IDs; the column ID is null for
		// table-only matches.
		return new IDHolder(this.getClusterID(),this.getTableID(), this.getColumnID());
	}

	public Leaf getMatchInfo()
	{
		return matchInfo;
	}

	public Function getDefaultUserMeasureFunction()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getDefaultUserMeasureFunction();
		
		return null;
	}

	public Function getDefaultUserDimensionFunction()
	{
		if(this.isColumnInformationAvailable)
			return table.getColumn(columnID).getDefaultUserDimensionFunction();
		
		return null;
	}

	/**
	 * Unlike getColumnNameUsedInQuery, this ignores the explicit name: it returns the synonym at
	 * index when one is set, else the column name.
	 */
	public String getUserQueryMatchedName()
	{
		if(this.index!=null && this.index!=-1)
		{
			String[] synonyms = this.getSynonyms();
			
			return synonyms[this.index];		
		}
		
		return this.getColumnName();
	}

	/**
	 * Returns the stored index when set; otherwise it calls getColumnNameUsedInQuery before
	 * returning the field.
	 */
	public byte getIndex()
	{
		if(index!=-1)
			return index;
		
		this.getColumnNameUsedInQuery();
		return index;
	}

	public TablePriority getTablePriority()
	{
		return table.getTablePriority();
	}

	public String getQuery() 
	{
		return query;
	}

	public Span getMatchSpan() 
	{
		return matchSpan;
	}

	@Deprecated //Use RankHolder
	public Double getDoubleValueOfDataModelRank()
	{
		// getRank falls back to MISC with probability 0.0 for DataModel, so the null branch is
		// reached only if a null holder was stored.
		RankHolder rankHolder=this.getRank(RankStage.DataModel);
		
		if(rankHolder==null)
			return 0.0;
		
		// Assumes whatever was stored under DataModel is a DBMetaRank.
		DBMetaRank dmRank = (DBMetaRank)rankHolder;
		
		Integer actualStage = dmRank.getMetaMatchStage().ordinal();

		// The stage ordinal is normalized against the range 0 to the number of DBMetaMatchStage
		// values. It is then weighted by DBMETA_STAGE_CONTRIBUTION and added to the probability
		// weighted by DBMETA_PROBABILITY_CONTRIBUTION.
		Double normalizedStage=DataModelUtil.normalizer(0.0, (double) DBMetaMatchStage.values().length, (double) actualStage);
		
		Double value;
		
		value =normalizedStage*DataModelConstants.DBMETA_STAGE_CONTRIBUTION + dmRank.getProbability()*DataModelConstants.DBMETA_PROBABILITY_CONTRIBUTION;
		return value;
	}

	/**
	 * Comes from the collector alone; ranks in rankMap do not enter it.
	 */
	public double getRank() 
	{
		return this.rankCollector.getRank();
	}

	public String getRankCollectorString() 
	{
		return this.rankCollector.toString();
	}	

	public void setRankHolder(RankHolderInterface rankHolderInterface,RankStageInterface rankStage)
	{
		// Stored under the stage value unwrapped from the interface.
		this.rankCollector.setRankHolder(rankHolderInterface, rankStage.getRankStage());
	}

	public RankHolderInterface getRankHolder(RankStageInterface rankStage)
	{
		return this.rankCollector.getRankHolder(rankStage.getRankStage());
	}

	public String getConnectorName()
	{
		return table.getConnectorName();
	}
	
	public ConnectorIDHolder getConnectorIDHolder()
	{
		// Empty string instead of null, so ConnectorIDHolder always receives a non-null name.
		String connectorName = "";
		
		if(this.getConnectorName()!=null)
			connectorName=this.getConnectorName();
		
		return new ConnectorIDHolder(connectorName,this.getIDHolder());
	}

	public Boolean isLongDate()
	{
		if(this.isColumnInformationAvailable)
		{
			return table. getColumn(columnID).isLongDate();
		}

		LOGGER.log(Level.FINE, "Column Information is not available, Returning null");
		return null;
	}
		
	/**
	 * Starts from the three-argument constructor and copies only ranks, so the clone gets its own
	 * map of cloned holders. The column name used, selection flag, match info, UI flag, query and
	 * span are not carried over.
	 */
	@Override
	public MetaDataInfo clone()
	{
		MetaDataInfo mdi = new MetaDataInfo(this.table, this.columnID, this.clusterID);
		
		for(RankStage rs: this.rankMap.keySet())
		{
			// Each key is new to the fresh map, so this update is a plain put.
			mdi.updateRank(rs, this.rankMap.get(rs).clone());
		}
		
		return mdi;
	}
	
	@Override 
	public String toString()
	{
		// The table part appears only when the table ID is non-null, and the column parts only
		// when a column ID exists; otherwise the result is empty.
		String str = "";
		
		if(this.table.getTableID() != null)
		{
			str += "TableName : " + this.getTableName();
		}
		if(this.columnID != null)
		{
			str += "; ColumnName : " + this.getColumnName();
			str += "; Name used : " + this.getColumnNameUsedInQuery();	
		}
		return str;
	}
}

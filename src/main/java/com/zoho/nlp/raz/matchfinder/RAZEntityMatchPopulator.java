/*
 * Sorts query-detail entities into implicit and explicit ones, passes explicit dimensions,
 * measures and criteria to type-specific match finders, and passes implicit lookups to
 * ImplicitEntityMatchFinder. getImplicitEntityIDs walks the entity list once and caches the id
 * list in an instance field, so later calls on the same instance return that list whatever
 * arguments they pass. While classifying, a tokenized date criteria can append a new measure or
 * dimension to the caller's list. Because the loop reads the size first, those appended entities
 * are not classified in the same pass. A -1 marker written by the dimension check is stripped
 * before the ids are returned.
 */
package com.zoho.nlp.raz.matchfinder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.EntityMatchPopulator;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.querydetails.NLPQDEntityType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.matchfinder.explicit.ExplicitCriteriaMatchFinder;
import com.zoho.nlp.raz.matchfinder.explicit.ExplicitDimensionMatchFinder;
import com.zoho.nlp.raz.matchfinder.explicit.ExplicitMeasureMatchFinder;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RAZEntityMatchPopulator extends EntityMatchPopulator
{
	private static final Logger LOGGER = Logger.getLogger(RAZEntityMatchPopulator.class.getName());
	
	/**
	 * Cached result of getImplicitEntityIDs; it stays null until the first call and is then
	 * reused, and the dimension check also writes into it during classification.
	 */
	List<Integer> implicitEntityIds = null;
	/**
	 * Marker value -1 that isImplicitDimension adds so later date dimensions see a non-empty list;
	 * it is removed before the ids are returned.
	 */
	Integer flag = new Integer(-1);
	
	@Override
	public Integer[] getImplicitEntityIDs(List<QDEntityInfo> qDEntityInfos,Long dbId, Long clusterID)
	{
		// A cached list is returned as is, so a second call with different entities or ids gets
		// the first call's answer.
		if(implicitEntityIds != null){
			return implicitEntityIds.toArray(new Integer[implicitEntityIds.size()]);
		}
		
		implicitEntityIds = new ArrayList<Integer>();
		
		// The size is read once, so measures or dimensions that isImplicitCriteria appends to this
		// same list fall outside the loop.
		int size = qDEntityInfos.size();
		for (int i = 0; i < size; i++) 
		{
			QDEntityInfo qDEntityInfo = qDEntityInfos.get(i);
			if(qDEntityInfo instanceof QDDimension){
				// The list being built is passed in because the dimension check reads whether it
				// is empty and may add the -1 marker to it.
				if(isImplicitDimension((QDDimension)qDEntityInfo,implicitEntityIds,dbId,clusterID))
					implicitEntityIds.add(qDEntityInfo.getId());
			}
			else if(qDEntityInfo instanceof QDMeasure){
				if(isImplicitMeasure((QDMeasure)qDEntityInfo))
					implicitEntityIds.add(qDEntityInfo.getId());
			}
			else if(qDEntityInfo instanceof QDCriteria){
				if(isImplicitCriteria((QDCriteria)qDEntityInfo, qDEntityInfos, dbId, clusterID))
					implicitEntityIds.add(qDEntityInfo.getId());
			}
			else if(qDEntityInfo instanceof QDWhType){
				// Wh-type and forecast entities are always counted as implicit without any
				// metadata lookup.
				implicitEntityIds.add(qDEntityInfo.getId());
			}
			else if(qDEntityInfo instanceof QDForecast){
				implicitEntityIds.add(qDEntityInfo.getId());
			}
			
		}
		
		// Since flag is an Integer, the remove(Object) overload is chosen, which drops the value
		// -1 rather than the element at index -1; the loop removes every copy.
		while(implicitEntityIds.contains(flag))
			implicitEntityIds.remove(flag);
		 
		return implicitEntityIds.toArray(new Integer[implicitEntityIds.size()]);
	}

	@Override
	public MetaDataInfo[] getEntityMatches(QDEntityInfo qdEntityInfo, Boolean limitNoOfEntities, Long dbId, Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore,Deque<QDEntityInfo> qdEntityInfoStack)
	{	
		// Entity types other than the three handled below, such as wh-type or forecast, get this
		// empty array.
		MetaDataInfo metaDataInfo[] = new MetaDataInfo[0];
		if(qdEntityInfo instanceof QDDimension)
		{
			ExplicitDimensionMatchFinder dimensionMatchFinder = new ExplicitDimensionMatchFinder();
			
			metaDataInfo = dimensionMatchFinder.getMetaDataMatchesForDimension((QDDimension) qdEntityInfo, limitNoOfEntities, dbId, clusterID, idVSMetadataInfoStore, qdEntityInfoStack);
		}
		else if(qdEntityInfo instanceof QDMeasure)
		{
			ExplicitMeasureMatchFinder measureMatchFinder = new ExplicitMeasureMatchFinder();
			
			metaDataInfo = measureMatchFinder.getMetaDataMatchesForMeasure((QDMeasure) qdEntityInfo, limitNoOfEntities, dbId, clusterID, idVSMetadataInfoStore, qdEntityInfoStack);
		}
		else if(qdEntityInfo instanceof QDCriteria)
		{
			ExplicitCriteriaMatchFinder criteriaMatchFinder = new ExplicitCriteriaMatchFinder();
			
			metaDataInfo = criteriaMatchFinder.getMetaDataMatchesForCriteria((QDCriteria) qdEntityInfo, limitNoOfEntities, dbId, clusterID, idVSMetadataInfoStore, qdEntityInfoStack);
		}
		
		return metaDataInfo;
	}

	@Override
	public MetaDataInfo[] getRankedEntityMatches(MetaDataInfo[] entityMatches,	Long dbId, Long clusterID)
	{
		// Matches are returned in the order the finders produced them, consistent with
		// rankEntities reporting false.
		return entityMatches;
	}

	@Override
	public boolean rankEntities()
	{
		return false;
	}
	
	private boolean isImplicitCriteria(QDCriteria qdCriteria, List<QDEntityInfo> qDEntityInfos, Long dbId, Long clusterID) {
		
		final boolean IMPLICIT = true;
		final boolean EXPLICIT = false;
		
		// The checks run in a fixed order: existing parent or data metadata makes it explicit,
		// then a related id, then tokens, and a criteria with none of these is implicit.
		QDCriteria.QDCriteriaType criteriaType = qdCriteria.getCriteriaType();
		
		MetaDataInfo parentMetaDataInformation [] = qdCriteria.getMetaDataInformation();
		MetaDataInfo dataMetaDataInformation [] = qdCriteria.getDataMetaDataInformation();
		
		//If parent's metadata information is available, then criteria is explicit
		if(parentMetaDataInformation != null && parentMetaDataInformation.length > 0)
			return EXPLICIT;
		
		//If data metadata information is available, then criteria is explicit
		if(dataMetaDataInformation != null &&  dataMetaDataInformation.length > 0)
			return EXPLICIT;
		
		//If related id is present, only string, date and top/bottom criteria are implicit
		if(qdCriteria.getRelatedId() != null)
		{
			// With a related id, only string, date and top/bottom criteria are implicit; numeric
			// ones are explicit.
			if(criteriaType == QDCriteria.QDCriteriaType.STRING_CRITERIA || criteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA ||  criteriaType == QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA)
				return IMPLICIT;
			
			return EXPLICIT;
		}
		//If a criteria has tokens, then metadata information for the criteria is checked
		if(qdCriteria.getTokens() != null)
		{
			if(criteriaType == QDCriteria.QDCriteriaType.STRING_CRITERIA)
				return EXPLICIT;
			
			if(criteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA)
			{ 				
				// Columns matching the criteria tokens are looked up, and one date column among
				// them is enough to treat the date criteria as explicit.
				MetaDataInfo[] tempMetaDataInfos = Matcher.getColumnsDetailsForEntity(qdCriteria, dbId, clusterID);
				
				//If a date column is found for the criteria token, then default date criteria is explicit
				Set<ColumnType> dateColumnTypes = new HashSet<ColumnType>();
				dateColumnTypes.add(ColumnType.DATE);
				MetaDataInfo[] dateMetaDataInfos = RAZUtil.getRestrictedColumns(tempMetaDataInfos, dateColumnTypes);
				if(dateMetaDataInfos.length != 0)
				{
					return EXPLICIT;
				}
				
				//Otherwise add a measure or dimension for the criteria token
				//If a function is present, then only the function decides the entity type
				Boolean isMeasure = isMeasure(tempMetaDataInfos,DataModelUtil.concatStrValues(qdCriteria.getFunctionTokens()));
				if(isMeasure != null)
				{	
					if(isMeasure)
					{	
						// The new measure gets a fresh unique id and copies the tokens, function,
						// span and selection flag of the criteria, then is appended to the
						// caller's entity list.
						int id = NLPUtil.getUniqueID();
						QDMeasure qdMeasure = new QDMeasure(id);
						qdMeasure.setFunctionTokens( new String[][]{qdCriteria.getFunctionTokens()}  , new Span[]{qdCriteria.getFunctionSpan()});
						qdMeasure.setWindowFunctionTokens(qdMeasure.getWindowFunctionTokens(), qdMeasure.getWindowFunctionSpans());
						qdMeasure.setTokens(qdCriteria.getTokens());
						qdMeasure.setSelected(qdCriteria.isSelected());
						qdMeasure.setSpan(qdCriteria.getSpan());
						qdMeasure.setEntityType(RAZQDEntityType.MEASURE);
						
						qDEntityInfos.add(qdMeasure);
					}
					else
					{
						// The dimension counterpart takes the same fields from the criteria, with
						// the function tagged as a dimension function.
						int id = NLPUtil.getUniqueID();
						QDDimension qdDimension = new QDDimension(id);
						qdDimension.setFunctionTokens(qdCriteria.getFunctionTokens(), "dimension" , qdCriteria.getFunctionSpan());
						qdDimension.setTokens(qdCriteria.getTokens());
						qdDimension.setSpan(qdCriteria.getSpan());
						qdDimension.setSelected(qdCriteria.isSelected());
						qdDimension.setEntityType(RAZQDEntityType.DIMENSION);
						
						qDEntityInfos.add(qdDimension);
					}
				}
				return IMPLICIT;
			}
			else
			{	
				// Tokenized criteria that are neither string nor date end here: a numeric criteria
				// with no matching columns stays implicit, and any match makes the criteria
				// explicit.
				MetaDataInfo[] tempMetaDataInfos = Matcher.getColumnsDetailsForEntity(qdCriteria, dbId, clusterID);
				if(tempMetaDataInfos.length == 0)
				{	
					if(criteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA)
					{	
						return IMPLICIT;
					}

					if(criteriaType == QDCriteria.QDCriteriaType.NUMERIC_CRITERIA)
					{
						//Leave the criteria implicit if no matches are available
						return IMPLICIT;
					}
				}	
				return EXPLICIT;
			}
		}
		//A criteria without tokens and related id is implicit
		return IMPLICIT;
	}
	
	/**
	 * Only date-typed dimensions can be implicit. Trace for two token-less date dimensions with an
	 * empty id list: the first finds no date columns, gets the -1 marker added and is explicit;
	 * the second sees the non-empty list and is implicit.
	 */
	private boolean isImplicitDimension(QDDimension qdDimension, List<Integer> implicitEntityIds,Long dbId, Long clusterID) {
		
		final boolean IMPLICIT = true;
		final boolean EXPLICIT = false;
		
		MetaDataInfo [] dateMetadataInfos = new MetaDataInfo[0];
		
		if(qdDimension.isDataTypeDate())
		{	
			if(qdDimension.getTokens() != null)
			{
				MetaDataInfo[] matches = Matcher.getColumnsDetailsForEntity(qdDimension, dbId, clusterID);
				Set<ColumnType> dateColumnTypes = new HashSet<ColumnType>();
				dateColumnTypes.add(ColumnType.DATE);
				
				dateMetadataInfos = RAZUtil.getRestrictedColumns(matches, dateColumnTypes);
				
				// A tokenized date dimension adds the marker when the list is empty, which makes
				// the check below succeed, so it is always implicit.
				if(implicitEntityIds.isEmpty())
				implicitEntityIds.add(-1);
			}
				
			if(! implicitEntityIds.isEmpty()  || dateMetadataInfos.length != 0 )
			{	
				return IMPLICIT;
			}
			
			if(implicitEntityIds.isEmpty())
				implicitEntityIds.add(-1);
		}
		return EXPLICIT;	
	}
	
	private boolean isImplicitMeasure(QDMeasure qdMeasure) {
		return false;
	}
	/**
	 * Returns TRUE for a measure and FALSE for a dimension. A present function decides alone;
	 * otherwise only the first matched column's type counts, and a column with no type gives null.
	 * Null or empty metadata gives FALSE.
	 */
	private Boolean isMeasure(MetaDataInfo metaDataInformation[],String function){
		if(function != null){	
			if(EntityFunction.isMeasureFunOfNumCol(function))
				return Boolean.TRUE;
			
			return Boolean.FALSE;
		}
		else if(metaDataInformation != null && metaDataInformation.length > 0)
		{	
			ColumnType columnType = metaDataInformation[0].getColumnType();
			
			if(columnType == null)
				return null;
			
			if(RAZUtil.isEntityTypeMeasure(columnType))
				return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public Comparator<QDEntityInfo> getEntityOrder() {
		// Orders entities ascending by their type score, with wh-type scored the same as a
		// dimension so the two sort together.
		Comparator c=new Comparator(){

			@Override
			public int compare(Object o1, Object o2) {

				QDEntityInfo qd1 = (QDEntityInfo)o1;
				QDEntityInfo qd2 = (QDEntityInfo)o2;

				QDEntityType t1 = qd1.getEntityType();
				int t1Score = t1 == NLPQDEntityType.WH_TYPE ? RAZQDEntityType.DIMENSION.getQDEntityType() : t1.getQDEntityType();
				QDEntityType t2 = qd2.getEntityType();
				int t2Score = t2 == NLPQDEntityType.WH_TYPE ? RAZQDEntityType.DIMENSION.getQDEntityType() : t2.getQDEntityType();
				
				if(t1!=null && t2!=null){
					// Score difference, for example scores 3 and 1 give 2, so the second entity
					// sorts first.
					return t1Score - t2Score;
				}
				return 0;
			}
		};
		return c;
	}

	@Override
	public int getNumberofImplicitColumns(MapperCombination[] mapperCombinations) 
	{
		return RAZUtil.getNumberofImplicitColumns(mapperCombinations);
	}

	@Override
	public List<EntityInfo[]> getRelatedImplicitEntities(MapperCombination mapperCombination,QDEntityInfo qdEntityInfo, Map<Integer, QDEntityInfo> clonedIdQDEntityMap, Span[] nerSpanArr, Span[] chunkSpanArr, int limitColumns,Long dbID, Long clusterID)
	{	
		ImplicitEntityMatchFinder implcitMatchFinder = new ImplicitEntityMatchFinder();
		// Any exception from the implicit finder is logged and turned into an empty list, so this
		// entity gets no implicit matches and the caller continues.
		try
		{
			return implcitMatchFinder.getRelatedImplicitEntities(mapperCombination, qdEntityInfo, clonedIdQDEntityMap, nerSpanArr, chunkSpanArr, limitColumns, dbID, clusterID);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Some Exception occoured While finding Implicit Entities",e);
			return new ArrayList<EntityInfo[]>();
		}
	}

	@Override
	public Map<Integer, QDEntityInfo> getIdVsQDEntityInfo(QueryDetails queryDetails)
	{	
		// RAZ query details need the RAZ-specific id map; other query details fall back to the
		// general one.
		if(queryDetails instanceof RAZQueryDetails){	
			return RAZUtil.getIdQDEntityMap((RAZQueryDetails)queryDetails);
		}
		return NLPUtil.getIdQDEntityMap(queryDetails);
	}

	@Override
	public Long getClusterIdForImplicitEntity(EntityInfo[] entityInfoArr,Long clusterID)
	{	
		// The cluster is taken from the first dimension match, then the first measure, then the
		// first criteria, and the passed clusterID is used only when none is found.
		EntityInfo [] entityInfos = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.DIMENSION);
		
		if(entityInfos.length > 0){
			return entityInfos[0].getMetaDataInformation().getClusterID();
		}
		
			entityInfos = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.MEASURE);
		
		if(entityInfos.length > 0){
			return entityInfos[0].getMetaDataInformation().getClusterID();
		}
		
			entityInfos = RAZMapperUtil.getTargetEntityInfo(entityInfoArr, RAZQDEntityType.CRITERIA);
			
		if(entityInfos.length > 0){
			return entityInfos[0].getMetaDataInformation().getClusterID();
		}
		
		return clusterID;
	}
	
	
	@Override
	public Integer getNumberOfOutputsLimit()
	{
		// The cap on outputs comes from a shared RAZ constant rather than being set per query.
		return RAZConstants.RAZ_OUTPUTS_LIMIT;
	}
}

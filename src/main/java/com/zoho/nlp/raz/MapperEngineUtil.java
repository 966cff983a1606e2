/*
 * Decides which roles, dimension, measure or filter, a target column's table could take next to
 * the entities already chosen. The set-based and EntityInfo-based overloads pull out the metadata,
 * skipping nulls, and delegate to the array version. That version reduces every column to a
 * table-level holder, splits criteria into dimension and measure filters by column type, and for
 * each role asks the mapper whether adding the target table to that role gives a valid combination
 * for the database. getHashMapOfColumnIds builds the four-role map the mapper checks.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.Mapper;
import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.mapper.RAZMapperEntityType;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapperEngineUtil {

	private static final Logger LOGGER = Logger.getLogger(MapperEngineUtil.class.getName());

	/**
	 * Returns all three categories when nothing is chosen yet; otherwise only those whose check
	 * passes, and an empty set when the target or its column id is null or when anything throws.
	 */
	public static Set<EntityCategory> getPossibleEntityType(MetaDataInfo[] measureDataInfoArr, MetaDataInfo[] dimensionDataInfoArr, MetaDataInfo[] criteriaDataInfoArr, MetaDataInfo targetMetaDataInfo, Long dbID, Long clusterID){

		Mapper mapper = NLPUtil.getNLPMapperImpl();

		Set<EntityCategory> entityCategories = new HashSet<>();

		try{

			// With all three arrays empty no mapper call is made; a null array throws here and
			// ends in the catch with an empty set.
			if(measureDataInfoArr.length <= 0 && dimensionDataInfoArr.length <= 0 && criteriaDataInfoArr.length <= 0) {
				entityCategories.add(EntityCategory.DIMENSION);
				entityCategories.add(EntityCategory.MEASURE);
				entityCategories.add(EntityCategory.FILTER);
			}
			else {
				HashSet<IDHolder> exisitingDimensionTableIDs, exisitingMeasureTableIDs, exisitingFilterDimensionTableIDs, exisitingFilterMeasureTableIDs;
				exisitingDimensionTableIDs = new HashSet<>();
				exisitingMeasureTableIDs = new HashSet<>();
				exisitingFilterDimensionTableIDs = new HashSet<>();
				exisitingFilterMeasureTableIDs = new HashSet<>();
				populateTableIDS(exisitingMeasureTableIDs, measureDataInfoArr);
				populateTableIDS(exisitingDimensionTableIDs, dimensionDataInfoArr);
				
				// Criteria without a column id are ignored; date or text columns count as filter
				// dimensions, all other types as filter measures.
				for(MetaDataInfo metaDataInfo : criteriaDataInfoArr) {
					Long columnID = metaDataInfo.getColumnID();
					if(columnID != null) {
						ColumnType columnType = metaDataInfo.getColumnType();
						if(DataModelUtil.isEntityTypeDate(columnType) || DataModelUtil.isEntityTypeText(columnType)) {
							populateTableIDS(exisitingFilterDimensionTableIDs, metaDataInfo);
						}
						else {
							populateTableIDS(exisitingFilterMeasureTableIDs, metaDataInfo);
						}
					}
				}

				// Each role starts as not allowed, so it is offered only if its check ran and
				// returned true.
				Boolean validDimension = Boolean.FALSE;
				Boolean validMeasure = Boolean.FALSE;
				Boolean validFilter = Boolean.FALSE;

				if(targetMetaDataInfo != null) {
					Long columnID = targetMetaDataInfo.getColumnID();

					// A target without a column id yields an empty set even when other entities
					// exist.
					if(columnID != null) {

						// Check whether the target table is valid as a measure, a dimension and a filter
						IDHolder tableID = new IDHolder(targetMetaDataInfo.getClusterID(), targetMetaDataInfo.getTableID(), null);
						@SuppressWarnings("unchecked")
						HashSet<IDHolder> refinedMeasureIDs = (HashSet<IDHolder>) exisitingMeasureTableIDs.clone();
						refinedMeasureIDs.add(tableID);
						// Example: dimensions {B}, measures {A} and target table C give a measure
						// check on dimensions {B} and measures {A, C}, then a dimension check on
						// dimensions {B, C} and measures {A}.
						validMeasure = mapper.isCombinationValid(getHashMapOfColumnIds(exisitingDimensionTableIDs.toArray(new IDHolder[exisitingDimensionTableIDs.size()]), refinedMeasureIDs.toArray(new IDHolder[refinedMeasureIDs.size()]), exisitingFilterDimensionTableIDs.toArray(new IDHolder[exisitingFilterDimensionTableIDs.size()]), exisitingFilterMeasureTableIDs.toArray(new IDHolder[exisitingFilterMeasureTableIDs.size()])), dbID);

						@SuppressWarnings("unchecked")
						HashSet<IDHolder> refinedDimensionIDs = (HashSet<IDHolder>) exisitingDimensionTableIDs.clone(); 
						refinedDimensionIDs.add(tableID);
						validDimension = mapper.isCombinationValid(getHashMapOfColumnIds(refinedDimensionIDs.toArray(new IDHolder[refinedDimensionIDs.size()]), exisitingMeasureTableIDs.toArray(new IDHolder[exisitingMeasureTableIDs.size()]), exisitingFilterDimensionTableIDs.toArray(new IDHolder[exisitingFilterDimensionTableIDs.size()]), exisitingFilterMeasureTableIDs.toArray(new IDHolder[exisitingFilterMeasureTableIDs.size()])), dbID);

						ColumnType columnType = targetMetaDataInfo.getColumnType();
						@SuppressWarnings("unchecked")
						HashSet<IDHolder> refinedFilterDimensionIDs = (HashSet<IDHolder>) exisitingFilterDimensionTableIDs.clone();
						@SuppressWarnings("unchecked")
						HashSet<IDHolder> refinedFilterMeasureIDs = (HashSet<IDHolder>) exisitingFilterMeasureTableIDs.clone();
						
						// The target's filter slot is picked by its column type, the same rule
						// used for the existing criteria.
						if(DataModelUtil.isEntityTypeDate(columnType) || DataModelUtil.isEntityTypeText(columnType)) {
							refinedFilterDimensionIDs.add(tableID);
						}
						else {
							refinedFilterMeasureIDs.add(tableID);
						}
						validFilter = mapper.isCombinationValid(getHashMapOfColumnIds(exisitingDimensionTableIDs.toArray(new IDHolder[exisitingDimensionTableIDs.size()]), exisitingMeasureTableIDs.toArray(new IDHolder[exisitingMeasureTableIDs.size()]), refinedFilterDimensionIDs.toArray(new IDHolder[refinedFilterDimensionIDs.size()]), refinedFilterMeasureIDs.toArray(new IDHolder[refinedFilterMeasureIDs.size()])), dbID);

						// Categories are added only after all three checks finish, so an exception
						// in any check leaves the set empty.
						if(validDimension){
							entityCategories.add(EntityCategory.DIMENSION);
						}

						if(validMeasure){
							entityCategories.add(EntityCategory.MEASURE);
						}

						if(validFilter){
							entityCategories.add(EntityCategory.FILTER);
						}
					}
				
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding the possible entitiy categories", e);
		}

		return entityCategories;

	}

	/**
	 * All four role keys are always present, possibly with empty lists, and each list is a new
	 * ArrayList built from its array.
	 */
	public static HashMap<MapperEntityType, ArrayList<IDHolder>> getHashMapOfColumnIds(IDHolder[] viewDimensionIDs, IDHolder[] viewMeasureIDs, IDHolder[] filterDimensionIDs, IDHolder[] filterMeasureIDs){
		HashMap<MapperEntityType, ArrayList<IDHolder>> entityTypeVsColumnIds = new HashMap<>();
		entityTypeVsColumnIds.put(RAZMapperEntityType.DIMENSION, new ArrayList<>(Arrays.asList(viewDimensionIDs)));
		entityTypeVsColumnIds.put(RAZMapperEntityType.MEASURE, new ArrayList<>(Arrays.asList(viewMeasureIDs)));
		entityTypeVsColumnIds.put(RAZMapperEntityType.DIMENSION_CRITERIA, new ArrayList<>(Arrays.asList(filterDimensionIDs)));
		entityTypeVsColumnIds.put(RAZMapperEntityType.MEASURE_CRITERIA, new ArrayList<>(Arrays.asList(filterMeasureIDs)));
		return entityTypeVsColumnIds;
	}

	/**
	 * The loops run outside any try block, so a null set throws to the caller instead of being
	 * logged.
	 */
	public static Set<EntityCategory> getPossibleEntityType(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> filterInfoSet, MetaDataInfo targetMetaDataInfo, Long dbID, Long clusterID){

		List<MetaDataInfo> measureDataInfoList = new ArrayList<>();
		List<MetaDataInfo> dimensionDataInfoList = new ArrayList<>();
		List<MetaDataInfo> criteriaDataInfoList = new ArrayList<>();

		for(MeasureInfo measureInfo : measureInfoSet) {
			MetaDataInfo meatDataInfo = measureInfo.getMetaDataInformation();
			if(meatDataInfo != null) {
				measureDataInfoList.add(meatDataInfo);
			}
		}

		for(DimensionInfo dimensionInfo : dimensionInfoSet) {
			MetaDataInfo meatDataInfo = dimensionInfo.getMetaDataInformation();
			if(meatDataInfo != null) {
				dimensionDataInfoList.add(meatDataInfo);
			}
		}

		for(CriteriaInfo criteriaInfo : filterInfoSet) {
			MetaDataInfo meatDataInfo = criteriaInfo.getMetaDataInformation();
			if(meatDataInfo != null) {
				criteriaDataInfoList.add(meatDataInfo);
			}
		}

		return getPossibleEntityType(measureDataInfoList.toArray(new MetaDataInfo[measureDataInfoList.size()]), dimensionDataInfoList.toArray(new MetaDataInfo[dimensionDataInfoList.size()]), criteriaDataInfoList.toArray(new MetaDataInfo[criteriaDataInfoList.size()]), targetMetaDataInfo, dbID, clusterID);
	}

	/**
	 * Same as the set overload but over EntityInfo arrays; entries with null metadata are skipped
	 * before delegating.
	 */
	public static Set<EntityCategory> getPossibleEntityType(EntityInfo[] measureEntityInfoArr, EntityInfo[] dimensionEntityInfoArr, EntityInfo[] filterEntityInfoArr, MetaDataInfo targetMetaDataInfo, Long dbID, Long clusterID){

		List<MetaDataInfo> measureDataInfoList = new ArrayList<MetaDataInfo>();
		List<MetaDataInfo> dimensionDataInfoList = new ArrayList<MetaDataInfo>();
		List<MetaDataInfo> criteriaDataInfoList = new ArrayList<MetaDataInfo>();

		for(EntityInfo measureEntityInfo : measureEntityInfoArr) {
			MetaDataInfo metaDataInfo = measureEntityInfo.getMetaDataInformation();
			if(metaDataInfo != null) {
				measureDataInfoList.add(metaDataInfo);
			}
		}

		for(EntityInfo dimensionEntityInfo : dimensionEntityInfoArr) {
			MetaDataInfo metaDataInfo = dimensionEntityInfo.getMetaDataInformation();
			if(metaDataInfo != null) {
				dimensionDataInfoList.add(metaDataInfo);
			}
		}

		for(EntityInfo criteriaEntityInfo : filterEntityInfoArr) {
			MetaDataInfo metaDataInfo = criteriaEntityInfo.getMetaDataInformation();
			if(metaDataInfo != null) {
				criteriaDataInfoList.add(metaDataInfo);
			}
		}

		return getPossibleEntityType(measureDataInfoList.toArray(new MetaDataInfo[measureDataInfoList.size()]), dimensionDataInfoList.toArray(new MetaDataInfo[dimensionDataInfoList.size()]), criteriaDataInfoList.toArray(new MetaDataInfo[criteriaDataInfoList.size()]), targetMetaDataInfo, dbID, clusterID);
	}

	/**
	 * Only cluster and table ids are kept, with null as the third value, so all checks work at
	 * table level; null entries are skipped.
	 */
	private static void populateTableIDS(Set<IDHolder> tableIDSet, MetaDataInfo... metaDataInfoArr) {
		for(MetaDataInfo metaDataInfo : metaDataInfoArr) {
			if(metaDataInfo != null) {
				tableIDSet.add(new IDHolder(metaDataInfo.getClusterID(), metaDataInfo.getTableID(), null));
			}
		}
	}

}

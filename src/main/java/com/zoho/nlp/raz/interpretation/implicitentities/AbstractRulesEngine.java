/*
 * Base for rule engines that add implicit measures, dimensions and criteria to three entity sets
 * owned by the caller. Subclasses implement applyRules and build on the protected helpers. Each
 * add helper first asks MapperEngineUtil.getPossibleEntityType whether the column may act as a
 * measure, dimension or filter, given what the sets already hold. It then adds a new entry only
 * when that category is allowed and no matching entry exists. A criterion that matches an existing
 * one has its joined values merged into it instead, and further helpers test the sets for
 * dimensions, date dimensions, window functions or column-less entries.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.EntityCategory;
import com.zoho.nlp.raz.MapperEngineUtil;
import com.zoho.nlp.raz.dataholder.SortType;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.translation.datastructure.StandardCriteria;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.util.Span;

public abstract class AbstractRulesEngine {

	
	/**
	 * Implementations get the three entity sets together with mapper, query and visualization
	 * context; the add helpers below change these sets in place, so callers must pass mutable
	 * sets.
	 */
	public abstract void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, final Map<Integer, QDEntityInfo> qdEntityInfoMap, VisualizationTypeInfo visualizationTypeInfo, final Long dbID, final Long clusterID) throws Exception;
	
	/**
	 * Gathers column metadata from measures, then dimensions, then criteria, keeping only the
	 * first entry seen for each column ID. For example, a column used both as a measure and as a
	 * criterion appears once, with the measure's metadata. All three sets must be non-null.
	 */
	protected MetaDataInfo[] getMetaDataInformation(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet){
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		Set<Long> columnIDS = new HashSet<Long>();
		for(MeasureInfo measureInfo : measureInfoSet){
			MetaDataInfo columnDetails = measureInfo.getMetaDataInformation();
			if(!columnIDS.contains(columnDetails.getColumnID())){
				columnDetailsList.add(columnDetails);
				columnIDS.add(columnDetails.getColumnID());
			}
		}
		for(DimensionInfo dimensionInfo : dimensionInfoSet){
			MetaDataInfo columnDetails = dimensionInfo.getMetaDataInformation();
			if(!columnIDS.contains(columnDetails.getColumnID())){
				columnDetailsList.add(columnDetails);
				columnIDS.add(columnDetails.getColumnID());
			}
		}
		for(CriteriaInfo criteriaInfo : criteriaInfoSet){
			MetaDataInfo columnDetails = criteriaInfo.getMetaDataInformation();
			if(!columnIDS.contains(columnDetails.getColumnID())){
				columnDetailsList.add(columnDetails);
				columnIDS.add(columnDetails.getColumnID());
			}
		}
		return columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
	}
	
	
	/**
	 * A null set and an empty set both give false.
	 */
	protected Boolean containsDimension(Set<DimensionInfo> dimensionInfoSet){
		if(dimensionInfoSet != null && dimensionInfoSet.size() > 0 ){
			return true;
		}
		return false;
	}
	
	/**
	 * Stops at the first dimension whose metadata column type is DATE; a null set gives false.
	 */
	protected Boolean containsDateDimension(Set<DimensionInfo> dimensionInfoSet){
		if(dimensionInfoSet != null){
			for(DimensionInfo dimensionInfo : dimensionInfoSet){
				if(dimensionInfo.getMetaDataInformation().getColumnType() == ColumnType.DATE){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * True as soon as any measure carries a non-null window function; a null set gives false.
	 */
	protected Boolean containsWindowFunction(Set<MeasureInfo> measureInfoSet){
		if(measureInfoSet != null){
			for(MeasureInfo measureInfo : measureInfoSet){
				if(measureInfo.getWindowFunction() != null){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A false result from addCriteriaInfo means the filter category was refused or an equal
	 * criterion is already stored. appendCriteriaValues only acts in the second case, so a refused
	 * column leaves the set unchanged.
	 */
	protected void addToCriteriaInfoList(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, CriteriaInfo criteriaInfo, Boolean isExplicitCriteria,StandardCriteria transCriteria, Span colSpan, Span functionSpan,Span criteriaValSpan, Span negationSpan,  Long dbID, Long clusterID){
		if(!addCriteriaInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, criteriaInfo, isExplicitCriteria,transCriteria, colSpan,functionSpan, criteriaValSpan, negationSpan, dbID, clusterID)){
			appendCriteriaValues(criteriaInfoSet, criteriaInfo);
		}
	}
	
	
	
	protected Boolean addCriteriaInfo(Set<MeasureInfo> measureInfoSet,Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, CriteriaInfo criteriaInfo, Boolean isExplicitCriteria,StandardCriteria transCriteria, Span colSpan, Span functionSpan,Span criteriaValSpan, Span negationSpan,  Long dbID, Long clusterID){
		// Unpacks the incoming criterion's fields into the private overload, passing its
		// modifiable value set as the values.
		return addCriteriaInfo(measureInfoSet,dimensionInfoSet, criteriaInfoSet, criteriaInfo.getMetaDataInformation(), criteriaInfo.getModifiableCriteriaValues(),criteriaInfo.getFunction(), criteriaInfo.getCriteriaType(), criteriaInfo.isCriteriaIncluded(), criteriaInfo.isFormulaColumn(),isExplicitCriteria, transCriteria, colSpan, functionSpan, criteriaValSpan, negationSpan, dbID, clusterID);
	}
	
	
	/**
	 * Merges an incoming criterion into the stored one it equals. The contains check ensures the
	 * loop finds a stored match before parentCriteriaInfo is used.
	 */
	private void appendCriteriaValues(Set<CriteriaInfo> criteriaInfoSet, CriteriaInfo criteriaInfo){
		if(criteriaInfoSet.contains(criteriaInfo)){
			CriteriaInfo parentCriteriaInfo = null;
			Iterator<CriteriaInfo> iterator = criteriaInfoSet.iterator();
			while (iterator.hasNext()) {
				CriteriaInfo tempCriterionInfo = iterator.next();
				if(tempCriterionInfo.equals(criteriaInfo)){
					parentCriteriaInfo = tempCriterionInfo;
				}
			}
			// All incoming values become one space-joined value, so {"New","York"} is added as the
			// single value "New York", not as two values.
			String newCriteriaValue = concatStrValues(criteriaInfo.getCriteriaValues());
			// Skip values the existing criteria already holds
			Set<String> existingCriteria = parentCriteriaInfo.getModifiableCriteriaValues();
			if(!existingCriteria.contains(newCriteriaValue)){
				parentCriteriaInfo.addCriteriaValue(newCriteriaValue);
			}
		}
	}
	
	
	/**
	 * Builds the candidate criterion only when FILTER is among the allowed categories, with the
	 * last constructor flag fixed to FALSE. It returns true only when the candidate was new and
	 * was added, so false covers both a refused category and a duplicate.
	 */
	private Boolean addCriteriaInfo(Set<MeasureInfo> measureInfoSet,Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MetaDataInfo columnDetails, Set<String> values, String function, String filterType, Boolean isCriteriaIncluded, Boolean isFormulaColumn, Boolean isExplicitCriteria, StandardCriteria transCriteria, Span colSpan, Span functionSpan,Span criteriaValSpan, Span negationSpan,  Long dbID, Long clusterID) {
		Set<EntityCategory> possibleEntityCategories = MapperEngineUtil.getPossibleEntityType(measureInfoSet, dimensionInfoSet,criteriaInfoSet, columnDetails, dbID, clusterID);
		if(possibleEntityCategories.contains(EntityCategory.FILTER)){
			CriteriaInfo criteriaInfo = new CriteriaInfo(columnDetails, function, values, filterType, isCriteriaIncluded, isFormulaColumn, isExplicitCriteria, transCriteria,  colSpan, functionSpan, criteriaValSpan, negationSpan, Boolean.FALSE);
			if(!criteriaInfoSet.contains(criteriaInfo)){
				criteriaInfoSet.add(criteriaInfo);
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Linear exact-match search over the array; a null criteriaValue or a null array throws
	 * NullPointerException.
	 */
	protected Boolean isCriteriaValuePresent(String[] parentCriteriaValues, String criteriaValue){
		for (String parentCriteriaValue : parentCriteriaValues) {
			if(criteriaValue.equals(parentCriteriaValue)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Appends each value and a space, then trims, so ["a","b"] gives "a b". A null element is
	 * appended as the text "null".
	 */
	protected static String concatStrValues(String[] values){
		StringBuilder builder = new StringBuilder();
	    for (String str : values) {
	        builder.append(str);
	        builder.append(" ");
	    }
		return builder.toString().trim();
	}
	
	/**
	 * Null metadata adds nothing. A column whose property is FORMULA_COLUMN is flagged as a
	 * formula column. The dimension is stored with rank 1.0 unless one with the same table and
	 * column name already exists. The function is not compared, so a second function on the same
	 * column is dropped.
	 */
	protected void addDimensionInfo(Set<MeasureInfo> measureInfoSet,Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MetaDataInfo columnDetails, String function,Boolean isExplicitEntity, Span colSpan, Span functionSpan, Long dbID, Long clusterID){
		if(columnDetails != null){
			Set<EntityCategory> possibleEntityCategories = MapperEngineUtil.getPossibleEntityType(measureInfoSet, dimensionInfoSet, criteriaInfoSet, columnDetails, dbID, clusterID);
			Boolean isFormulaColumn = false;
			ColumnProperty columnProp = columnDetails.getColumnProperty();
			if(columnProp != null){
				if(columnProp == ColumnProperty.FORMULA_COLUMN){
					isFormulaColumn = true;
				}
			}
			if(possibleEntityCategories.contains(EntityCategory.DIMENSION)){
				DimensionInfo dimensionInfo = new DimensionInfo(columnDetails, function,isFormulaColumn,isExplicitEntity, colSpan,functionSpan);
				dimensionInfo.setColumnType(columnDetails.getColumnType());
				dimensionInfo.setFunctionRank(1.0);
				if(!isDimensionColPresent(dimensionInfoSet, dimensionInfo)) {
					dimensionInfoSet.add(dimensionInfo);
				}
			}
		}
	}
	
	/**
	 * Chooses a default raw function token from the column type. Text, percent and numeric columns
	 * get "actual", and date columns get "fulldate"; any other type passes null. The top-ranked
	 * function returned is used, so getDimensionFunctions must return at least one entry. Each
	 * column is then offered as an implicit, non-explicit dimension with no spans.
	 */
	protected void addDimensionInfoSet(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MetaDataInfo[] columnDetails, Long dbID, Long clusterID) {
		for (MetaDataInfo metaDataInfo : columnDetails) {
			String[] rawFunctionTokens = null;
			if (DataModelUtil.isEntityTypeText(metaDataInfo.getColumnType())) {
				rawFunctionTokens = new String[] { "actual" };
			} else if (DataModelUtil.isEntityTypePercent(metaDataInfo.getColumnType())) {
				rawFunctionTokens = new String[] { "actual" };
			} else if (DataModelUtil.isEntityTypeNumeric(metaDataInfo.getColumnType())) {
				rawFunctionTokens = new String[] { "actual" };
			} else if (DataModelUtil.isEntityTypeDate(metaDataInfo.getColumnType())) {
				rawFunctionTokens = new String[] { "fulldate" };
			}
			RankedFunction rankedFunction = EntityFunction.getDimensionFunctions(metaDataInfo, rawFunctionTokens, null, dbID)[0];
			addDimensionInfo(measureInfoSet, dimensionInfoSet, criteriaInfoSet, metaDataInfo, rankedFunction.getFunction(), false, null, null,	dbID, clusterID);
		}
	}
	
	/**
	 * Matches on table name and column name only. The target's names must be non-null for equals
	 * to run. A stored dimension with null names just fails to match.
	 */
	private Boolean isDimensionColPresent(Set<DimensionInfo> dimensionInfoSet,DimensionInfo targetDimensionInfo) {
		String targetTableName = targetDimensionInfo.getTableName();
		String targetColName = targetDimensionInfo.getColumnName();
		for(DimensionInfo dimensionInfo : dimensionInfoSet) {
			String tableName = dimensionInfo.getTableName();
			String columnName = dimensionInfo.getColumnName();
			if(targetTableName.equals(tableName) && targetColName.equals(columnName)) return true;
		}
		return false;
	}
	
	/**
	 * Unlike addDimensionInfo, the entity-type lookup runs before the null check on the metadata.
	 * Duplicates are judged by MeasureInfo equality rather than by table and column name. New
	 * measures get rank 1.0.
	 */
	protected void addMeasureInfo(Set<MeasureInfo> measureInfoSet,Set<DimensionInfo> dimensionInfoSet, Set<CriteriaInfo> criteriaInfoSet, MetaDataInfo columnDetails, String function, Boolean isExplicitEntity, Span colSpan, Span functionSpan,Long dbID, Long clusterID){
		Set<EntityCategory> possibleEntityCategories = MapperEngineUtil.getPossibleEntityType(measureInfoSet,dimensionInfoSet, criteriaInfoSet, columnDetails, dbID, clusterID);
		Boolean isFormulaColumn = false;
		if(columnDetails != null){
			ColumnProperty columnProp = columnDetails.getColumnProperty();
			if(columnProp != null){
				if(columnProp == ColumnProperty.FORMULA_COLUMN){
					isFormulaColumn = true;
				}
			}
			if(possibleEntityCategories.contains(EntityCategory.MEASURE)){
				MeasureInfo measureInfo = new MeasureInfo(columnDetails, function, isFormulaColumn,isExplicitEntity, colSpan,functionSpan);
				measureInfo.setColumnType(columnDetails.getColumnType());
				measureInfo.setFunctionRank(1.0);
				if(!measureInfoSet.contains(measureInfo)){
					measureInfoSet.add(measureInfo);
				}
			}
		}
	}
	
	/**
	 * The result array takes array1's runtime component type, so a String[2] joined with one value
	 * gives a String[3]. An element of array2 that the component type cannot hold makes
	 * System.arraycopy throw ArrayStoreException.
	 */
	protected static <T> T[] addTwoArrays(T[] array1, T... array2) {
	    Class<?> type1 = array1.getClass().getComponentType();
	    @SuppressWarnings("unchecked")
		T[] finalArray = (T[])Array.newInstance(type1, array1.length + array2.length);
	    System.arraycopy(array1, 0, finalArray, 0, array1.length);
	    System.arraycopy(array2, 0, finalArray, array1.length, array2.length);
	    return finalArray;
	}
	
	/**
	 * With DEFAULT sort an entry is added only when no equal one is present; any other sort type
	 * calls add directly.
	 */
	protected void addToDimensionInfoList(Set<DimensionInfo> dimensionInfoList, DimensionInfo dimensionInfo, SortType sortType) {
		if(sortType != SortType.DEFAULT){
			dimensionInfoList.add(dimensionInfo);
		}else {
			if(!dimensionInfoList.contains(dimensionInfo)) {
				dimensionInfoList.add(dimensionInfo);
			}
		}
	}
	
	/**
	 * Stores the metadata as an explicit dimension carrying only the span. Its function, column
	 * type, rank, sort type and formula flag are all null, and it goes in with DEFAULT sort
	 * handling.
	 */
	protected void addTable(MetaDataInfo metaDataInformation, Span metaSpan, Set<DimensionInfo>  dimensionInfoSet) {
		DimensionInfo dimensionInfo = getDimensionInfo(metaDataInformation, null, null, null, null, null, true, metaSpan, null);
		addToDimensionInfoList(dimensionInfoSet, dimensionInfo, SortType.DEFAULT);
	}

	/**
	 * Column type comes from the locationColumnType argument, not from the metadata, so passing
	 * null leaves it unset.
	 */
	protected DimensionInfo getDimensionInfo(MetaDataInfo columnDetails, String function,Boolean formulaColumn, ColumnType locationColumnType, Double functionRank, SortType sortType,Boolean isExplicitEntity, Span columnSpan, Span functionSpan) {
		DimensionInfo dimensionInfo = new DimensionInfo(columnDetails, function, formulaColumn,isExplicitEntity, columnSpan, functionSpan);
		dimensionInfo.setColumnType(locationColumnType);
		dimensionInfo.setFunctionRank(functionRank);
		dimensionInfo.setSortType(sortType);
		return dimensionInfo;
	}
	
	/**
	 * True when any measure or dimension has a null column name; null sets are skipped rather than
	 * failing.
	 */
	public Boolean containsTable(Set<MeasureInfo> measureInfoSet,Set<DimensionInfo>  dimensionInfoSet) {
		if(measureInfoSet != null) {
			for(MeasureInfo measureInfo: measureInfoSet) {
				if(measureInfo.getColumnName() == null) {
					return true;
				}
			}
		}
		if(dimensionInfoSet != null) {
			for(DimensionInfo dimensionInfo: dimensionInfoSet) {
				if(dimensionInfo.getColumnName() == null) {
					return true;
				}
			}
		}
		return false;
	}
}

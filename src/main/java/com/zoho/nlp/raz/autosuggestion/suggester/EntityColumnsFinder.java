package com.zoho.nlp.raz.autosuggestion.suggester;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.autosuggestion.interpretation.ASInterpreter;
import com.zoho.nlp.raz.autosuggestion.suggester.column.AssociatedColumnDetailsFinderUtil;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.NLPTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to find the columns that can be suggested for the next entity
 */
public class EntityColumnsFinder {
	
	/**
	 * Method to get the columns for the next entity
	 * @param mapperCombination Mapper combination of the user query
	 * @param partialColumnName Partial text
	 * @param matchedSpans Matched spans information from all the suggestions activators
	 * @param nextEntity The next entity whose columns are needed
	 * @param groupedGroupInfoList Contain classification model or grammar info for all the entities
	 * @param maxColumns Max hits per request
	 * @param dbId Database id
	 * @param clusterID Cluster id
	 * @param tableId Table id
	 * @return column information array
	 * @throws Exception 
	 */
	public static MetaDataInfo[] getEntityWiseMetaDataInformation(MapperCombination mapperCombination, String partialColumnName, ASSpan[] matchedSpans, String nextEntity, Map<String, List<GroupInfo>> groupedGroupInfoList, Integer maxColumns, Long dbId, Long clusterID, Long tableId) throws Exception {
		
		// On the measure path, this list is replaced by the result of Arrays.asList. Entity kinds
		// with no case below leave it empty, so they produce an empty array.
		List<MetaDataInfo> entityWiseColInfo = new ArrayList<MetaDataInfo>();
		
		Set<ColumnProperty> colProperty = new HashSet<ColumnProperty>();
		//If there is no partial column name, restricting primary and lookup columns 
		if(partialColumnName == null) {
			colProperty.add(ColumnProperty.PRIMARY);
			colProperty.add(ColumnProperty.LOOKUP);
		}
		
		if(RAZUtil.isColumnEntity(nextEntity)) {
			MetaDataInfo[] colResponse = null;
			// The timing covers only the remote column lookup, not the refinement step that
			// follows.
			Long t1_time = System.nanoTime();
			ASInterpreter asInterpreter = new ASInterpreter();
			colResponse = asInterpreter.getNextMetaDataInformation(nextEntity,partialColumnName, mapperCombination, maxColumns, dbId, clusterID, tableId);
			Long t2_time = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("Reports API for getting next columns for " + nextEntity, (t2_time - t1_time));

			// A null response skips every case and yields an empty array rather than null.
			if(colResponse != null) {
				switch (nextEntity) {
				
					case "numericcriteriakey" : {
						// Numeric criteria keys also exclude formula columns, whether or not
						// partial text was given.
						colProperty.add(ColumnProperty.FORMULA_COLUMN);	
						return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(colResponse, partialColumnName, colProperty);
					}
						
					case "datecriteriakey" : {
						return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(colResponse, partialColumnName, colProperty);
					}
					case "stringcriteriakey" : {
						return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(colResponse, partialColumnName, colProperty);
					}
					case "dimension" : {
						return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(colResponse, partialColumnName, colProperty);
					}
					case "measure" : {
						// The measure case does not return here. Its result goes into the list,
						// which is converted to an array at the end.
						entityWiseColInfo = Arrays.asList(EntityColumnsFinder.getMetaDataInformationAfterApplyingMeaRules(colResponse, mapperCombination, partialColumnName, matchedSpans, groupedGroupInfoList, maxColumns, dbId, clusterID, tableId));
						break;
					}
				}
			}
		}
		/*If the entity is column, all the columns are fetched*/
		else if (nextEntity != null && nextEntity.equals("column")){
			Long t1_time = System.nanoTime();
			ASInterpreter asInterpreter = new ASInterpreter();
			MetaDataInfo[] colResponse = asInterpreter.getAllMetaDataInformation(dbId, clusterID, tableId);
			Long t2_time = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("Reports API for getting next columns for " + nextEntity, (t2_time - t1_time));
			return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(colResponse, partialColumnName, colProperty);
		}
		// This is reached for the measure case, for null responses, for entity kinds with no case,
		// and for entities that are neither column entities nor "column".
		return entityWiseColInfo.toArray(new MetaDataInfo[entityWiseColInfo.size()]);
	}

	/**
	 * Method to get measure column information after applying the rules of the existing measure functions
	 * @param colResponse Measure columns obtained for the next entity
	 * @param mapperCombination Mapper combination of the user query
	 * @param searchedString Partial column value
	 * @param matchedSpans Matched spans information from all the suggestions activators
	 * @param groupedGroupInfoList Grouped function type and its associated column list
	 * @param maxLimit Max limit per request
	 * @param dbId Database id
	 * @param clusterID Cluster id
	 * @param tableId Table id
	 * @return column information array 
	 * @throws Exception 
	 */
	public static MetaDataInfo[] getMetaDataInformationAfterApplyingMeaRules(MetaDataInfo[] colResponse, MapperCombination mapperCombination, String searchedString, ASSpan[] matchedSpans, Map<String, List<GroupInfo>> groupedGroupInfoList, Integer maxLimit, Long dbId, Long clusterID, Long tableId) throws Exception {
		
		ASInterpreter asInterpreter = new ASInterpreter();
		List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
		if(groupedGroupInfoList != null) {
			// A present map with no "measure" key makes this null. Whether that works then depends
			// on extractExistingFunctions.
			groupInfoList = groupedGroupInfoList.get("measure");
		}
		/*Getting all the functions that are existing in the user query*/
		Set<String> existingFunctions = ASUtil.extractExistingFunctions(groupInfoList, matchedSpans);
		/* Based on the function, its allowed column is decided*/
		List<String> refinedEntities = EntityColumnsFinder.getEntityTypeForMeasureLocations(existingFunctions);
		
		List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
		// Results are appended in entity order, e.g. ["dimension","measure"] gives dimension
		// columns first, then the given measure columns. Duplicates across the two are left to the
		// refinement step.
		for(int i = 0; i < refinedEntities.size(); i++){
			if(refinedEntities.get(i).equals("measure")) {
				// The already fetched measure columns are reused rather than fetched again.
				columnDetailsList.addAll(Arrays.asList(colResponse));
			}
			else
			{
				// A null return here would throw inside Arrays.asList.
				MetaDataInfo[] tempColDetails = asInterpreter.getNextMetaDataInformation(refinedEntities.get(i), searchedString, mapperCombination, maxLimit, dbId, clusterID, tableId);
				columnDetailsList.addAll(Arrays.asList(tempColDetails));
			}
		}
		Set<ColumnProperty> colProperties = new HashSet<ColumnProperty>();
		//Restrict primary, lookup and (when functions exist) formula columns when search query is null
		if(searchedString == null) {
			// Formula columns are excluded only when a function is already present and no partial
			// text was typed.
			if(existingFunctions.size()>0){
				colProperties.add(ColumnProperty.FORMULA_COLUMN);
				colProperties.add(ColumnProperty.PRIMARY);
				colProperties.add(ColumnProperty.LOOKUP);
			}
			else {
				colProperties.add(ColumnProperty.PRIMARY);
				colProperties.add(ColumnProperty.LOOKUP);
			}
		}
		return AssociatedColumnDetailsFinderUtil.getRefinedMetaDataInformation(columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]), searchedString, colProperties);
	}

	/**
	 * Method to get next columns to be appended in user query based on existing measure functions
	 * @param existingFunctions The existing functions in user query
	 * @return List of entity
	 */
	private static List<String> getEntityTypeForMeasureLocations(Set<String> existingFunctions) {
		
		ArrayList<String> measureEntities = new ArrayList<String>();

		// With no functions present, only measures are offered.
		if(existingFunctions.isEmpty()) {
			measureEntities.add("measure");
		}
		else {
			//Used to differentiate the functions on text columns from the others
			boolean measureFunOfTextCol = false;
			boolean measureFunOfNumericCol = false;
			boolean totalFunction = false;
			for(Iterator<String> iter = existingFunctions.iterator(); iter.hasNext();) {
				String function = iter.next();
				boolean isMeaFunOfTxtCol = EntityFunction.isMeasureFunOfTextCol(function);
				if(isMeaFunOfTxtCol) {
					measureFunOfTextCol = true;
				} 
				else {
					// A total function is tracked separately from the other numeric-column
					// functions.
					boolean isTotalFunction = EntityFunction.isTotalFunction(function);
					if(isTotalFunction) {
						totalFunction = true;
					}
					else {
						measureFunOfNumericCol = true; //if one function accepting numeric columns then it will be true
					}
				}
			}
			// A total function combined with another numeric-column function lands here.
			if(measureFunOfNumericCol && totalFunction) {
				measureEntities.add("measure");
			}
			else if(measureFunOfTextCol && measureFunOfNumericCol) {  //if funtion of type (measureFunOfTextCOl && measureFunOfNumericCol) we allow measure
				measureEntities.add("measure");
			}
			else if(measureFunOfTextCol) { //if function of text column type
				// Functions on text columns only also open dimension columns.
				measureEntities.add("dimension");
				measureEntities.add("measure");
			}
			else if(totalFunction) { //if function of total type
				measureEntities.add("dimension");
				measureEntities.add("measure");
			}
			else { //Only functions on numeric columns
				measureEntities.add("measure");
			}
		}
		return measureEntities;
	}
}

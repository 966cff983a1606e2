package com.zoho.nlp.raz.matchfinder.explicit;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.matchfinder.Matcher;
import com.zoho.nlp.raz.util.RAZUtil;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class ExplicitDimensionMatchFinder extends AbstractEntityMatchFinder {
	private final static Logger LOGGER = Logger.getLogger(ExplicitDimensionMatchFinder.class.getName());

	/**
	 * 
	 * gets meta data match for a dimension. Existing meta data information is
	 * marked as selected and returned. If its a date dimension, a different
	 * implementation is followed. Else the entity is sent to matcher api to get
	 * matches. If no matches are found, the dictionary matcher is tried, which
	 * pushes a new entity to the entity stack.
	 * 
	 */
	public MetaDataInfo[] getMetaDataMatchesForDimension(QDDimension qdDimension, Boolean limitNoOfEntities,
			Long dbId, Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore,
			Deque<QDEntityInfo> qdEntityInfoStack) {

		MetaDataInfo[] dimensionMatches = new MetaDataInfo[0];

		// Entities that already carry metadata are reused as is, marked selected, and matching is
		// skipped entirely.
		MetaDataInfo[] existingMDI = qdDimension.getMetaDataInformation();
		if (existingMDI != null && existingMDI.length > 0) {
			setSelectedColumnsStatusForMetaDataInformation(existingMDI);
			return existingMDI;
		}
		// Date dimensions never fall back to the dictionary match, so they never push new
		// entities.
		if (qdDimension.isDataTypeDate()) {
			return getMatchesForDateDimension(qdDimension, dbId, clusterID);
		} else {
			dimensionMatches = Matcher.getColumnsDetailsForEntity(qdDimension, limitNoOfEntities, dbId, clusterID);
			if (dimensionMatches.length == 0) {
				// May return null when a dictionary span pushed a new entity onto the stack.
				dimensionMatches = getEntitiesUsingDictionaryMatch(qdDimension.getTokens(), qdDimension.getId(),
						qdDimension.getSpan(), qdEntityInfoStack, dbId, clusterID);
			}
		}
		return dimensionMatches;
	}

	/**
	 * Gets matches for a date dimension. If the tokens of the date dimension is not
	 * there, it sends the column type DATE to get the column details Else it sends
	 * the entity to the matcher and then avoids the columns which are not in date
	 * type.
	 * 
	 */
	private MetaDataInfo[] getMatchesForDateDimension(QDDimension dateDimension, Long dbID, Long clusterID) {
		MetaDataInfo[] dateMetaDataInfos = new MetaDataInfo[0];
		// With tokens present, matcher results are narrowed to DATE columns and returned even if
		// empty, so the type lookup below is not used as a fallback.
		if (dateDimension.getTokens() != null) {
			MetaDataInfo[] allMatches = new MetaDataInfo[0];
			allMatches = dateMetaDataInfos = Matcher.getColumnsDetailsForEntity(dateDimension, dbID, clusterID);
			Set<ColumnType> dateColumnTypes = new HashSet<ColumnType>();
			dateColumnTypes.add(ColumnType.DATE);
			dateMetaDataInfos = RAZUtil.getRestrictedColumns(allMatches, dateColumnTypes);
			return dateMetaDataInfos;
		}
		// Reached only without tokens; dateMetaDataInfos is still empty here, so all DATE columns
		// of the model become the candidates.
		if (dateMetaDataInfos.length == 0) {
			Set<ColumnType> dateColTypes = new HashSet<ColumnType>();
			dateColTypes.add(ColumnType.DATE);
			dateMetaDataInfos = DataModelAPI.getMetaCandidatesByType(dateColTypes, Boolean.TRUE, dbID, clusterID);
			return dateMetaDataInfos;
		}
		return new MetaDataInfo[0];
	}
}

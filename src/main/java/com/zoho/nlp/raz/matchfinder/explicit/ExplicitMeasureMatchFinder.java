package com.zoho.nlp.raz.matchfinder.explicit;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.matchfinder.Matcher;

import java.util.Deque;
import java.util.HashMap;

public class ExplicitMeasureMatchFinder extends AbstractEntityMatchFinder {
	/**
	 * 
	 * gets meta data match for a measure.
	 * Existing meta data information is marked as selected and returned. Else
	 * the entity is sent to matcher api to get matches. If no matches are found,
	 * the dictionary matcher is tried, which pushes a new entity to the entity
	 * stack.
	 * 
	 */
	public MetaDataInfo[] getMetaDataMatchesForMeasure(QDMeasure qdMeasure, Boolean limitNoOfEntities, Long dbId,
			Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore,
			Deque<QDEntityInfo> qdEntityInfoStack) {
		MetaDataInfo[] metaDataInfos = new MetaDataInfo[0];
		String[] rawTokens = qdMeasure.getTokens();
		// A measure without tokens gets an empty result, even if it already holds metadata.
		if (rawTokens != null) {
			MetaDataInfo[] existingMDI = qdMeasure.getMetaDataInformation();
			if (existingMDI != null && existingMDI.length > 0) {
				setSelectedColumnsStatusForMetaDataInformation(existingMDI);
				return existingMDI;
			}
			metaDataInfos = Matcher.getColumnsDetailsForEntity(qdMeasure, limitNoOfEntities, dbId, clusterID);
			if (metaDataInfos.length == 0) {
				// Null is returned when the dictionary match pushed a new entity; an empty array
				// when it found nothing.
				metaDataInfos = getEntitiesUsingDictionaryMatch(qdMeasure.getTokens(), qdMeasure.getId(),
						qdMeasure.getSpan(), qdEntityInfoStack, dbId, clusterID);
			}
		}
		return metaDataInfos;
	}
}

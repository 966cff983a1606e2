/*
 * Routes a function lookup to RAZFunctionFinderUtil by the entity's query-detail type. It passes
 * the query-detail info, cast to the matching dimension, measure or criteria holder, along with
 * the rank-removal flag and the database id.
 */
package com.zoho.nlp.raz.ranking.function;

import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.function.RAZFunctionFinderUtil;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

/**
 *
 * Used to find the functions for measure, dimension and criteria
 *
 *
 */
public class RAZFunctionHandler {

	public RankedFunction[] getFunction(EntityInfo entityInfo, QDEntityInfo qdEntityInfo,
			Boolean forceRemoveExistingRank, Long dbID) {
		// Callers must pass a RAZEntityInfo, and qdEntityInfo must match its type, for example a
		// QDDimension for DIMENSION; otherwise a ClassCastException is thrown.
		RAZEntityInfo razEntityInfo = (RAZEntityInfo) entityInfo;
		QDEntityType qdEntityType = razEntityInfo.getQDEntityType();
		if (null != qdEntityType) {
			if (qdEntityType == RAZQDEntityType.DIMENSION) {
				return RAZFunctionFinderUtil.getFunctionForDimension(entityInfo, (QDDimension) qdEntityInfo,
						forceRemoveExistingRank, dbID);
			} else if (qdEntityType == RAZQDEntityType.MEASURE) {
				return RAZFunctionFinderUtil.getFunctionForMeasure(entityInfo, (QDMeasure) qdEntityInfo,
						forceRemoveExistingRank, dbID);
			} else if (qdEntityType == RAZQDEntityType.CRITERIA) {
				return RAZFunctionFinderUtil.getFunctionForCriteria(entityInfo, (QDCriteria) qdEntityInfo,
						forceRemoveExistingRank, dbID);
			}
		}
		// Reached for a null type or for any type other than the three handled above.
		return null;
	}

}

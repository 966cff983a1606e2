package com.zoho.nlp.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPRequestContext;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.querydetails.QDEntityInfo;

/**
 * <p>
 * This class represents the context to find the function and its matching score for the entityInfo
 * </p>
 *
 */
public abstract class NLPFunction extends NLPRequestContext {

	/**
	 * Get the possible function and its rank for the entityInfo
	 * @param entityInfo
	 * @param qdEntityInfo
	 * @param isLookBack
	 * @param dbId
	 * @return
	 */
	public abstract RankedFunction[] getFunctions(EntityInfo entityInfo, QDEntityInfo qdEntityInfo,
			Boolean isLookBack, Long dbId);
	
	/**
	 * Update the rank for the function
	 * @param rankedFunction
	 * @param metaDataInfo
	 * @param isStatic
	 */
	public abstract void updateFunctionRank(final RankedFunction rankedFunction, 
			final MetaDataInfo metaDataInfo, final Boolean isStatic);

}

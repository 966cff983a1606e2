/*
 * Provides the RAZ form of NLPFunction. It builds a fresh RAZFunctionHandler on each lookup and
 * writes the chosen function into the metadata under two separate rank stages.
 */
package com.zoho.nlp.raz.function;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.NLPFunction;
import com.zoho.nlp.function.RankedFunction;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.ranking.FunctionRank;
import com.zoho.nlp.raz.ranking.function.FunctionRankHolder;
import com.zoho.nlp.raz.ranking.function.RAZFunctionHandler;

public class RAZFunction extends NLPFunction {

	@Override
	public RankedFunction[] getFunctions(EntityInfo entityInfo, QDEntityInfo qdEntityInfo, Boolean forceRemoveExistingRank, Long dbID) {
		RAZFunctionHandler razFunctionHandler = new RAZFunctionHandler();
		return razFunctionHandler.getFunction(entityInfo, qdEntityInfo, forceRemoveExistingRank, dbID);
	}

	@Override
	public void updateFunctionRank(RankedFunction function, MetaDataInfo metaDataInfo, Boolean forceRemoveAndUpdateRank) {

		// The two calls use two different RankStage types, one from matchfinder.dbmeta and one
		// from raz.ranking, so the function is stored both as a FunctionRank and as a
		// FunctionRankHolder.
		metaDataInfo.updateRank(RankStage.Function, new FunctionRank(function), forceRemoveAndUpdateRank);
		metaDataInfo.setRankHolder(new FunctionRankHolder(function), com.zoho.nlp.raz.ranking.RankStage.FUNCTION);
	}

}

/*
 * Collects the candidate values for every token of one template. It splits the template, derives
 * the partly typed entity, the column metadata and the functions already in use through ASUtil,
 * then asks EntityValuesFinder for a token-keyed map of values. The result list holds that map
 * only when it is non-null and non-empty, so it has zero or one element.
 */
package com.zoho.nlp.raz.autosuggestion.suggester;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class TemplateValuesFinder {
	public static final Logger LOGGER = Logger.getLogger(TemplateValuesFinder.class.getName());

	public static List<Map<String, TemplateSuggestions>> getTemplateValues(
			String nextTemplate,
			Map<String, List<GroupInfo>> templateWiseGroupInfoList,
			ASSpan[] asSpans, String partialEnteredQuery,
			Map<String, MetaDataInfo[]> nextColumnEntityMetaDataInformation,
			Map<Span, List<MetaDataInfo>> spanWiseMetaDataInformation,
			boolean onlyBestColumnsReq, NLPDetails[] razDetailsArrr, Long zdbid,
			Long clusterID) throws Exception {
		List<Map<String, TemplateSuggestions>> entityWiseSuggestions = new ArrayList<Map<String, TemplateSuggestions>>();
		// Both indexes stay null and are passed to EntityValuesFinder as null.
		Integer startIndex = null;
		Integer endIndex = null;
		try {
			String[] templateTokens = ASUtil.splitByWhiteSpace(nextTemplate);
			String refinedPartialEnteredQuery = ASUtil
					.getPartialEnteredEntity(templateTokens,
							partialEnteredQuery);

			MetaDataInfo[] colEntityMetaDataInformation = ASUtil
					.getMetaDataInformationForColEntity(nextTemplate,
							nextColumnEntityMetaDataInformation);

			Set<String> existingFunctions = ASUtil.getExistingFunctions(nextTemplate,templateWiseGroupInfoList, asSpans);
			EntityValuesFinder entityWiseValues = new EntityValuesFinder();
			// The result must be a LinkedHashMap; its entry order becomes the fragment order when
			// SuggestionGenerator combines values into suggestions.
			Map<String, TemplateSuggestions> tempSuggestions = (LinkedHashMap<String, TemplateSuggestions>) entityWiseValues
					.getValuesForEachEntity(colEntityMetaDataInformation,
							nextColumnEntityMetaDataInformation, templateTokens,
							existingFunctions, templateWiseGroupInfoList,
							asSpans, spanWiseMetaDataInformation,
							refinedPartialEnteredQuery, razDetailsArrr,
							startIndex, endIndex, zdbid, clusterID);
			if (tempSuggestions != null && tempSuggestions.size() > 0) {
				entityWiseSuggestions.add(tempSuggestions);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Some error occured while finding the values for the template");
		}
		return entityWiseSuggestions;
	}
}

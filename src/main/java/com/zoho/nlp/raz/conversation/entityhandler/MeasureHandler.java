/*
 * Merges a follow-up query's measures into the previous query details, which are changed in place
 * and returned. processMeasure runs three passes in a fixed order: additions, then removals, then
 * replacements. Each pass drops the current measures it has handled, so later passes see only what
 * is left. Two measures match when their tokens agree and their function or window function tokens
 * agree. A lone standardized "total" also matches a measure that had no function. Adding, removing
 * and replacing also move the function spans, not just the measure's own span.
 */
package com.zoho.nlp.raz.conversation.entityhandler;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.conversation.util.QDEntityReplacer;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MeasureHandler extends QDEntityHandler {

	/**
	 * process measure entities comparision between previous and current qd.
	 */
	public QueryDetails processMeasure(QueryDetails prevQd, QueryDetails currQd) {
		RAZQueryDetails pqd = (RAZQueryDetails) prevQd;
		RAZQueryDetails cqd = (RAZQueryDetails) currQd;

		// The passes below call removeAll and remove on these lists, so they must be mutable.
		List<QDMeasure> prevMeasures = ConvUtil.toList(pqd.getMeasures());
		List<QDMeasure> currMeasures = ConvUtil.toList(cqd.getMeasures());
		
        // New measures are inserted at the end of the first measure span found in the previous
        // query's NER tags.
        QDEntityAdder adder = new QDEntityAdder(pqd,ConvUtil.getFirstMeasureSpan(pqd.getNERTags()).getEnd());
        
		addEntities(prevMeasures, currMeasures, adder);
		removeEntities(prevMeasures, currMeasures, new QDEntityRemover(pqd));
		// Replacement is skipped when adding and removing leave no current measures, so the
		// remaining previous measures stay unchanged.
		if(currMeasures != null && currMeasures.size() > 0) {
			replaceEntities(pqd, prevMeasures,currMeasures);
		}
		return pqd;
	}

	
	@Override
	protected void replaceEntities(QueryDetails qd, List<? extends QDEntityInfo> prevMeasures,
			List<? extends QDEntityInfo> currMeasures) {
		// The base pass handles explicit and matched replacements and drops them from both lists;
		// whatever is left is then paired by position below.
		super.replaceEntities(qd, prevMeasures, currMeasures);

		if(currMeasures.size() > 0) {
		// For example, with previous [A, B, C] and current [X] left over, X replaces A, and B and
		// C are removed.
		replace(qd,prevMeasures.toArray(new QDEntityInfo[prevMeasures.size()]) , currMeasures.toArray(new QDEntityInfo[currMeasures.size()]));
		}
	}
	
	/**
	 * Remove implicit measures if given to be added in current query.
	 */
	@Override
	protected void addEntities(List<? extends QDEntityInfo> prevEntities,
			List<? extends QDEntityInfo> currEntities, QDEntityAdder adder) {
		// A current ADD measure that matches a previous one is dropped from the current list along
		// with its previous matches, so the base add below does not insert it again. The previous
		// measure stays in the query details.
		List<QDEntityInfo> entitiesToAdd = getEntities(currEntities,Action.ADD);
		Map<List<QDEntityInfo>, QDEntityInfo[]> entriesToAddMap = getMatchingEntites(prevEntities, entitiesToAdd,(p, c) -> isEntitiesEqualToRemove(p,c)); 
		entriesToAddMap.forEach((key,val) -> {
			QDEntityInfo [] keyelements = new QDEntityInfo[key.size()];
			// The array serves only as a size check; an empty group is skipped.
			if(keyelements.length > 0) {
				currEntities.removeAll(key);
                prevEntities.removeAll(Arrays.asList(val));
			}
		});
		super.addEntities(prevEntities,currEntities,adder);
	}
	
	
	@Override
	protected Boolean isEntitiesEqualToRemove(QDEntityInfo prevEntity,
			QDEntityInfo currEntity) {

		QDMeasure prevMeasure = (QDMeasure)prevEntity;
		QDMeasure currMeasure = (QDMeasure)currEntity;

		
		String[] prevTokens = prevEntity.getTokens();
		String[] currTokens = currEntity.getTokens();
			
		String[][] prevFnTokens = ConvUtil.getStandardizedTokens(prevMeasure.getFunctionTokens());
		String[][] currFnTokens = ConvUtil.getStandardizedTokens(currMeasure.getFunctionTokens());
		
		String[][] prevWFnTokens = ConvUtil.getStandardizedTokens(prevMeasure.getWindowFunctionTokens());
		String[][] currWFnTokens = ConvUtil.getStandardizedTokens(currMeasure.getWindowFunctionTokens());
		// Token arrays are compared only when both are present; a missing array on either side
		// skips this check.
		if(Objects.nonNull(prevTokens) && Objects.nonNull(currTokens) 
				&& !Arrays.equals(prevTokens, currTokens)) {
			return false;		
		}	
		// The current measure's function tokens decide the match when present; otherwise its
		// window function tokens do. With neither, equal tokens alone make a match. For example,
		// current "total" matches a previous measure with no function, but not one with "average".
		if(Objects.nonNull(currFnTokens)) {
			String[][] defaultFnTkn = {{ConvUtil.getStandardizedToken("total")}};
			if(Arrays.deepEquals(currFnTokens, defaultFnTkn ) && Objects.isNull(prevFnTokens)) {
				return true;
			}
			return Arrays.deepEquals(prevFnTokens, currFnTokens);	
		}else if(Objects.nonNull(currWFnTokens)) {
			return Arrays.deepEquals(prevWFnTokens, currWFnTokens);
		}
		return true;
	}
	
	@Override
	protected Boolean isEntitiesEqualToReplace(QDEntityInfo prev, QDEntityInfo curr) {
		// Replacement uses the same matching rule as removal.
		return isEntitiesEqualToRemove(prev, curr);
	}

	@Override
	public int add(QDEntityInfo entity, QDEntityAdder adder) {
		QDMeasure measure = (QDMeasure) entity;
		// Function spans are inserted before the measure's own span; the returned index comes from
		// the base add.
		adder.addSpans(measure.getFunctionSpans(),measure.getFunctionTokens(),measure::setFunctionSpans);
		return super.add(measure, adder);
	}

	@Override
	public void remove(QDEntityInfo entity, QDEntityRemover remover) {
		QDMeasure measure = (QDMeasure) entity;
		remover.removeSpans(measure.getFunctionSpans());
		super.remove(measure, remover);
	}

	@Override
	public void replace(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		QDMeasure prevQDMeasure = (QDMeasure) prevEntity;
		QDMeasure currQDMeasure = (QDMeasure) currEntity;
		QDEntityReplacer replacer = new QDEntityReplacer(qd,prevQDMeasure,currQDMeasure);
		// The replacer reads both measures and writes only the current one, for function and then
		// window function tokens and spans.
		replacer.replaceSpansAndTokens(QDMeasure::getFunctionTokens,QDMeasure::getFunctionSpans,currQDMeasure::setFunctionTokens,currQDMeasure::setFunctionSpans);
		replacer.replaceSpansAndTokens(QDMeasure::getWindowFunctionTokens,QDMeasure::getWindowFunctionSpans,currQDMeasure::setWindowFunctionTokens,currQDMeasure::setWindowFunctionSpans);
		// A current measure without sort tokens inherits the previous measure's sort tokens.
		if(ConvUtil.isEmpty(currQDMeasure.getSortTokens())){
			currQDMeasure.setSortTokens(prevQDMeasure.getSortTokens());
		}
		// A current measure that lacks a span or tokens takes the previous span and tokens, so the
		// base replace still finds both present.
		if(currQDMeasure.getSpan() == null || ConvUtil.isEmpty(currQDMeasure.getTokens())){
			currEntity.setSpan(prevEntity.getSpan());
			currEntity.setTokens(prevEntity.getTokens());
		}
		// The base replace runs last, so the current measure takes the previous id with its fields
		// already filled in.
		super.replace(qd, prevEntity, currEntity);
	}	
}

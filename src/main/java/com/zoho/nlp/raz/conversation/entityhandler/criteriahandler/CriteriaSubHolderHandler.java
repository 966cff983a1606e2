/*
 * Merges and prunes the value sub-holders of a criteria carried over from an earlier query. Adding
 * puts each new sub-holder after the last existing one and places its span in the query text
 * through a QDEntityAdder. Removing drops each earlier sub-holder whose user tokens match a
 * current one and removes its span through a QDEntityRemover.
 */
package com.zoho.nlp.raz.conversation.entityhandler.criteriahandler;

import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.util.Span;

public class CriteriaSubHolderHandler {

	/**
	 * Returns the index from the last sub-holder processed, or 0 when current has none, because
	 * each call overwrites the earlier result.
	 */
	public static int add(QDEntityAdder adder, QDCriteria previous, QDCriteria current) {
		int index = 0;
		for (QDCriteriaSubHolder subHolder : current.getQDCriteriaSubHolders()) {
			index = add(adder, previous, subHolder);
		}
		return index;
	}

	/**
	 * Does nothing and returns 0 when the criteria has no sub-holders yet, so a new value is only
	 * attached after an existing one. The criteria's sub-holders are read again on each call.
	 */
	private static int add(QDEntityAdder adder, QDCriteria criteria, QDCriteriaSubHolder subHolder) {
		Span span = subHolder.getCriteriaValSpan();
		String[] tokens = subHolder.getStandardizedTokens();
		int index = 0;
		QDCriteriaSubHolder[] prevSubHolders = criteria.getQDCriteriaSubHolders();
		if (prevSubHolders != null && prevSubHolders.length > 0) {
			// The insertion point is the end of the last existing sub-holder's span. For example,
			// a last span of 4 to 6 sets the adder's index to 6.
			index = prevSubHolders[prevSubHolders.length - 1].getCriteriaValSpan().getEnd();
			adder.setIndexToAdd(index);
			index = adder.addSpan(span, tokens, subHolder::setCriteriaValSpan);
			List<QDCriteriaSubHolder> toBeAdded = ConvUtil.toList(prevSubHolders);
			toBeAdded.add(subHolder);
			criteria.setQDCriteriaSubHolderList(toBeAdded);
		}
		return index;
	}

	public static void remove(QDEntityRemover remover, QDCriteria prevCriteria, QDCriteria currCriteria) {
		QDCriteriaSubHolder[] prevSubHolders = prevCriteria.getQDCriteriaSubHolders();
		QDCriteriaSubHolder[] currSubHolders = currCriteria.getQDCriteriaSubHolders();
		List<QDCriteriaSubHolder> toBeRemoved = new ArrayList<>();
		List<QDCriteriaSubHolder> prevSubHoldersList = ConvUtil.toList(prevSubHolders);
		for (QDCriteriaSubHolder prevSubHolder : prevSubHolders) {
			for (QDCriteriaSubHolder currSubHolder : currSubHolders) {
				if (ConvUtil.isEqual(currSubHolder.getUserTokens(), prevSubHolder.getUserTokens())) {
					remover.removeSpan(prevSubHolder.getCriteriaValSpan());
					toBeRemoved.add(prevSubHolder);
					// Each earlier sub-holder is removed at most once, even when several current
					// sub-holders match it.
					break;
				}
			}
		}
		prevSubHoldersList.removeAll(toBeRemoved);
		prevCriteria.setQDCriteriaSubHolderList(prevSubHoldersList);
		if (prevSubHoldersList.isEmpty()) {
			// CriteriaID related entities to be removed from
			// QueryDetails
			remover.getQueryDetails().removeEntityInfo(prevCriteria.getId());
		}
	}
}

/*
 * Reconciles the date criteria of a follow-up query with those of the earlier query held in pqd.
 * Its steps always run in the order add, remove, replace, and the replace steps run only when
 * current criteria exist. The same pqd instance is returned.
 */
package com.zoho.nlp.raz.conversation.entityhandler.criteriahandler;

import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.entityhandler.CriteriaHandler;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;

import java.util.ArrayList;
import java.util.List;

public class DateCriteriaHandler extends CriteriaHandler {

	@Override
	public QueryDetails processIndvCriterias(QueryDetails pqd, List<QDCriteria> prevCriterias,
			List<QDCriteria> currCriterias) {
		// The index handed to the adder is the end of the first measure span in pqd's NER tags.
		int index = ConvUtil.getFirstMeasureSpan(pqd.getNERTags()).getEnd();
		QDEntityAdder adder = new QDEntityAdder(pqd, index);
		// Only a null list needs replacing, so the later steps always get a non-null list.
		if (prevCriterias == null || prevCriterias.isEmpty()) {
			prevCriterias = new ArrayList<QDCriteria>();
		}
		addEntities(prevCriterias, currCriterias, adder);
		removeEntities(prevCriterias, currCriterias, new QDEntityRemover(pqd));
		if (currCriterias.size() > 0) {
			replaceEntities(pqd, prevCriterias, currCriterias);
			replace(pqd, prevCriterias.toArray(new QDEntityInfo[prevCriterias.size()]),
					currCriterias.toArray(new QDEntityInfo[currCriterias.size()]));
		}
		return pqd;
	}

}

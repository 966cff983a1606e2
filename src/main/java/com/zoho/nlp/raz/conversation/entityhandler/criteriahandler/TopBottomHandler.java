/*
 * Reconciles a criteria between an earlier and a follow-up query, using the shared add, remove and
 * replace sequence. When the follow-up criteria has no tokens of its own, it takes the earlier
 * criteria's tokens, span, both metadata arrays and id before the base replacement runs. Adding is
 * decided by whether tokens are present, not by content.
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

public class TopBottomHandler extends CriteriaHandler {

	@Override
	public QueryDetails processIndvCriterias(QueryDetails pqd, List<QDCriteria> prevCriterias,
			List<QDCriteria> currCriterias) {
		int index = ConvUtil.getFirstMeasureSpan(pqd.getNERTags()).getEnd();
		QDEntityAdder adder = new QDEntityAdder(pqd, index);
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

	@Override
	protected void replaceQDEntityInfo(QueryDetails qd, QDCriteria prevCriteria, QDCriteria currCriteria) {
		// Copies only when curr has no tokens and prev has them; when both have tokens, curr keeps
		// its own. For example, a prev with tokens and a curr with null tokens leaves curr with
		// prev's span and id, so the base step sees the earlier identity.
		if ((currCriteria.getTokens() == null) && (prevCriteria.getTokens() != null)) {
			currCriteria.setTokens(prevCriteria.getTokens());
			currCriteria.setSpan(prevCriteria.getSpan());
			currCriteria.setDataMetaDataInformation(prevCriteria.getDataMetaDataInformation());
			currCriteria.setMetaDataInformation(prevCriteria.getMetaDataInformation());
			currCriteria.setId(prevCriteria.getId());
		}
		super.replaceQDEntityInfo(qd, prevCriteria, currCriteria);
	}

	@Override
	protected Boolean isEntitiesEqualToAdd(QDEntityInfo prev, QDEntityInfo curr) {
		// Decided by tokens alone: the result is true only for a current criteria without tokens
		// against a previous one with tokens, whatever their values.
		return (prev.getTokens() != null) && (curr.getTokens() == null);
	}
}

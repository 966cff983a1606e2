/*
 * Reconciles string criteria between an earlier and a follow-up query. It uses the same add,
 * remove and replace sequence as the other criteria handlers, but with its own matching rule. Two
 * criteria match when they resolve to the same column or hold identical sub-holder values. A
 * column is taken either from the first metadata column ID or from looking up the first
 * sub-holder's user tokens in the conversation's database.
 */
package com.zoho.nlp.raz.conversation.entityhandler.criteriahandler;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.conversation.data.ConversationHistory;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;
import com.zoho.nlp.raz.conversation.entityhandler.CriteriaHandler;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class StringCriteriaHandler extends CriteriaHandler {

	public static final Logger LOGGER = Logger.getLogger(StringCriteriaHandler.class.getName()); 
	
	@Override
	public QueryDetails processIndvCriterias(QueryDetails pqd, List<QDCriteria> prevCriterias,
			List<QDCriteria> currCriterias) {

		// No separate replace call follows here, because the replaceEntities override makes it.
		int index = ConvUtil.getFirstMeasureSpan(pqd.getNERTags()).getEnd();
		QDEntityAdder adder = new QDEntityAdder(pqd, index);
		if (prevCriterias == null || prevCriterias.isEmpty()) {
			prevCriterias = new ArrayList<QDCriteria>();
		}
		addEntities(prevCriterias, currCriterias, adder);
		removeEntities(prevCriterias, currCriterias, new QDEntityRemover(pqd));
		if (currCriterias.size() > 0) {
			replaceEntities(pqd, prevCriterias, currCriterias);
		}
		return pqd;
	}

	@Override
	protected void replaceEntities(QueryDetails qd, List<? extends QDEntityInfo> prevCriterias,
			List<? extends QDEntityInfo> currCriterias) {
		super.replaceEntities(qd, prevCriterias, currCriterias);
		if (currCriterias.size() > 0) {
			// Previous criteria are passed as an empty array, so replace works on the current
			// criteria alone.
			replace(qd, new QDEntityInfo[0], currCriterias.toArray(new QDEntityInfo[currCriterias.size()]));
		}
	}

	@Override
	protected Boolean isEntitiesEqualToReplace(QDEntityInfo prev, QDEntityInfo curr) {
		// The same rule also decides adding, through isEntitiesEqualToAdd.
		return isSameMeta((QDCriteria) prev, (QDCriteria) curr) || isSameQDSubholders((QDCriteria) prev,(QDCriteria) curr);
	}

	@Override
	protected Boolean isEntitiesEqualToAdd(QDEntityInfo prev, QDEntityInfo curr) {
		return isEntitiesEqualToReplace(prev, curr);
	}

	private Boolean isSameMeta(QDCriteria prev, QDCriteria curr) {
		Boolean result = false;
		if (prev != null && curr != null) {
			// A column match from the token lookup stays true even when the metadata column IDs
			// differ, because the metadata test is OR-ed in.
			if (!ConvUtil.isEmpty(prev.getQDCriteriaSubHolders()) && !ConvUtil.isEmpty(curr.getQDCriteriaSubHolders())) {
				result = isCriteriasFromSameColumn(prev.getQDCriteriaSubHolders()[0].getUserTokens(),
						curr.getQDCriteriaSubHolders()[0].getUserTokens());
			}
			// result can be true even if there is no user entered criteriasubholder
			MetaDataInfo[] prevMetas = prev.getDataMetaDataInformation();
			MetaDataInfo[] currMetas = curr.getDataMetaDataInformation();
			if (Objects.nonNull(prevMetas) && Objects.nonNull(currMetas) && prevMetas.length > 0
					&& currMetas.length > 0) {
				// Objects.equals treats two null column IDs as equal, so they count as the same
				// column.
				result |= Objects.equals(prevMetas[0].getColumnID(), currMetas[0].getColumnID());
			}
		}
		return result;

	}
	
	private Boolean isCriteriasFromSameColumn(String[] t1, String[] t2) {
		return getMatchedColumns(t1, t2).size() > 0;
	}

	/**
	 * Joins each token array with spaces, so [new, york] becomes "new york". It looks both strings
	 * up in the current conversation's database and keeps the x matches whose column and table IDs
	 * both equal those of some y match. A conversation must be set in ConversationThreadLocal on
	 * this thread.
	 */
	private Set<DBDataMatch> getMatchedColumns(String[] t1, String[] t2) {
		String x = String.join(" ", t1);
		String y = String.join(" ", t2);
		ConversationHistory conv = ConversationThreadLocal.getUserConversation();
		DBDataMatch xDataMatchs[] = ColumnDataAPI.getDataMatches(x, conv.getDbID(), null);
		DBDataMatch[] yDataMatchs = ColumnDataAPI.getDataMatches(y, conv.getDbID(), null);
		return Arrays.stream(xDataMatchs).filter(xDataMatch -> {
			return Arrays.stream(yDataMatchs).filter(yDataMatch -> {
				IDHolder yIDHolder = yDataMatch.getIDHolder();
				IDHolder xIDHolder = xDataMatch.getIDHolder();
				return Objects.equals(yIDHolder.getColumnID(), xIDHolder.getColumnID())
						&& Objects.equals(xIDHolder.getTableID(), yIDHolder.getTableID());
			}).findFirst().isPresent();
		}).collect(Collectors.toSet());
	}
	
	

	/**
	 * Applies only when both criteria lack tokens. It is then true only if both sub-holder arrays
	 * exist, have equal length and hold equal standardized tokens at each position, so [a],[b]
	 * against [b],[a] gives false.
	 */
	private Boolean isSameQDSubholders(QDCriteria prev, QDCriteria curr) {
		Boolean flag = false;
		if ((prev.getTokens() == null) && (curr.getTokens() == null)) {
			flag = true;
			QDCriteriaSubHolder[] prevSH = prev.getQDCriteriaSubHolders();
			QDCriteriaSubHolder[] currSH = curr.getQDCriteriaSubHolders();
			if (prevSH != null && currSH != null && prevSH.length == currSH.length) {
				for (int i = 0; i < prevSH.length; i++) {
					if (!Arrays.equals(prevSH[i].getStandardizedTokens(), currSH[i].getStandardizedTokens())) {
						flag = false;
						break;
					}
				}
			} else {
				flag = false;
			}
		}
		return flag;
	}
}

/*
 * Applies a follow-up query's entities to the previous query details. Entities tagged ADD are
 * inserted and REMOVE entities delete what they match. REPLACE_FROM/REPLACE_TO pairs, or other
 * matching entities, replace previous ones. getMatchingEntites groups current entities that match
 * the same previous entities under an overridable rule. Each pass removes what it handled from the
 * caller's lists, so the passes run in order on shrinking lists. Entity ids stay dense from 1:
 * adding takes count plus one, removing shifts later ids down, and replacing keeps the old id.
 */
package com.zoho.nlp.raz.conversation.entityhandler;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.conversation.ActionStatus;
import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;
import com.zoho.nlp.raz.conversation.data.RAZConversationHistory;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class QDEntityHandler {

	protected void addEntity(QueryDetails qd, QDEntityInfo entityInfo) {
		// Ids run from 1 with no gaps, so count plus one is the next free id; with three entities,
		// the new one gets 4.
		int vacantID = (int) qd.stream().count() + 1;
		entityInfo.setId(vacantID);
		qd.addEntityInfo(entityInfo);
	}

	/**
	 * For example, removing id 2 from ids 1 to 4 renumbers 3 and 4 to 2 and 3. A criterion related
	 * to 3 becomes related to 2, and one related to 2 loses its relation.
	 */
	protected void removeEntity(QueryDetails qd, QDEntityInfo entityInfo) {
		Integer id = entityInfo.getId();
		qd.removeEntityInfo(id);
		// shift the ids of the following entities down by one
		qd.stream().forEach(entity -> {
			// Null elements in the stream are skipped.
			if (entity != null) {
				if (entity.getId() > id) {
					entity.setId(entity.getId() - 1);
				}
				if (entity instanceof QDCriteria) {
					QDCriteria criteria = (QDCriteria) entity;
					Integer relatedID = criteria.getRelatedId();
					// A related id below the removed id is kept; one equal to it is set to null.
					if (relatedID != null && relatedID >= id) {
						criteria.setRelatedId(relatedID > id ? relatedID - 1 : null);
					}
				}
			}
		});
	}


	protected void replaceEntity(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		// The current entity takes the previous id, so the other entities keep their numbering.
		Integer prevId = prevEntity.getId();
		qd.removeEntityInfo(prevId);
		currEntity.setId(prevId);
		qd.addEntityInfo(currEntity);
	}

	
	public int add(QDEntityInfo entity, QDEntityAdder adder) {
		// The adder receives the span, the tokens and the entity's span setter, and returns an
		// index the caller can hand to the next adder.
		int index = adder.addSpan(entity.getSpan(), entity.getTokens(),entity::setSpan);
		addEntity(adder.getQueryDetails(), entity);
		return index;
	}

	public void remove(QDEntityInfo entity, QDEntityRemover remover) {
		// The span is removed only when the entity has tokens; the entity itself is removed either
		// way.
		if(entity.getTokens() != null) {
			remover.removeSpan(entity.getSpan());
		}
		removeEntity(remover.getQueryDetails(), entity);
	}

	/**
	 * Pairs entities by position: the shared prefix is replaced, leftover previous entities are
	 * removed and leftover current ones are added. For example, previous [A, B] and current [X, Y,
	 * Z] give X for A, Y for B, then Z is added.
	 */
	public void replace(QueryDetails qd, QDEntityInfo[] prevEntities, QDEntityInfo... currEntities) {
		int i = 0;
		int j = 0;
		int index = 0;
		while (i < prevEntities.length & j < currEntities.length) {
			replace(qd, prevEntities[i++], currEntities[j++]);
		}
		while (i < prevEntities.length) {
			remove(prevEntities[i++], new QDEntityRemover(qd));
		}
		// The first extra entity gets an adder at index 0, and each later one gets the index the
		// previous add returned.
		while (j < currEntities.length) {
			index = add(currEntities[j++], new QDEntityAdder(qd,index));
		}
	}

	public void replace(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		replaceEntity(qd,prevEntity, currEntity);
		// Span text is swapped only when both entities have a span and tokens; otherwise only the
		// entity and its id change. The new span goes in at the old span's start after the old
		// span is removed.
		if ((prevEntity != null) && (prevEntity.getSpan() != null) && (prevEntity.getTokens() != null)
				&& (currEntity.getSpan() != null) && (currEntity.getTokens() != null)) {
			QDEntityAdder adder = new QDEntityAdder(qd,prevEntity.getSpan().getStart());
			QDEntityRemover remover = new QDEntityRemover(qd);
			remover.removeSpan(prevEntity.getSpan());
			adder.addSpan(currEntity.getSpan(), currEntity.getTokens(), currEntity::setSpan);
		}
	}
	
	protected void addEntities(List<? extends QDEntityInfo> prevEntities, List<? extends QDEntityInfo> currEntities, QDEntityAdder adder) {
		// All ADD entities go through the same adder, then leave the current list so later passes
		// skip them.
		List<QDEntityInfo> entitiesToAdd = getEntities(currEntities,Action.ADD);
		entitiesToAdd.forEach(entity -> add(entity,adder));
		currEntities.removeAll(entitiesToAdd);
	}	
	
	protected void removeEntities(List<? extends QDEntityInfo> prevEntities,List<? extends QDEntityInfo> currEntities, QDEntityRemover remover) {
		List<QDEntityInfo> entitiesToRemove = getEntities(currEntities,Action.REMOVE);
		// The groups are built before history matches are handled, so a group can still list an
		// entity handled there; such entities are taken out of their group below.
		Map<List<QDEntityInfo>, QDEntityInfo[]> entriesToRemoveMap = getMatchingEntites(prevEntities,entitiesToRemove,(p, c) -> isEntitiesEqualToRemove(p,c)); 
		for(QDEntityInfo entity : entitiesToRemove) {
			// The current user's thread-local conversation history is searched for entities with
			// the same tokens.
			QDEntityInfo [] matchedImplicitEntities = ((RAZConversationHistory) ConversationThreadLocal.getUserConversation()).getMatchingEntityInfo(entity.getTokens());
			if(matchedImplicitEntities != null) {
				int actualEntityPriority = getPriorityValue(entity);
				for(QDEntityInfo matchedEntity : matchedImplicitEntities) {
					int matchedEntityPriority = getPriorityValue(matchedEntity);
					// A lone match is always removed. Among several, only those ranked below the
					// requested entity are removed. For example, removing a measure (2) drops
					// matching criteria (1) but keeps matching dimensions (2).
					if((matchedImplicitEntities.length == 1) || (matchedEntityPriority < actualEntityPriority)) {
						getQDEntityHandler(matchedEntity).remove(matchedEntity, remover);
						// Taking the entity out of its group keeps the group loop below from
						// removing the same previous entities again. When no group holds it, the
						// empty list from orElse absorbs the call.
						entriesToRemoveMap.keySet().stream().filter(entities -> entities.contains(entity)).findFirst().orElse(new ArrayList<>()).remove(entity);
					}
				}
				// Once history has matches, the entity leaves the current list even if none of
				// them was removed.
				currEntities.remove(entity);
			}
		}
		entriesToRemoveMap.forEach((key,val) -> {
			QDEntityInfo [] keyelements = new QDEntityInfo[key.size()];
			// Groups emptied above are skipped; the array length equals the key list size.
			if(keyelements.length > 0) {
                removeMatchedEntities(remover, val, key.toArray(keyelements));
                currEntities.removeAll(key);
                prevEntities.removeAll(Arrays.asList(val));
			}
		});
		Predicate<QDEntityInfo> isMeasureOrDimension = e -> (e != null) && ((e.entityType == RAZQDEntityType.MEASURE) || e.entityType == RAZQDEntityType.DIMENSION);
		// ALL_REMOVED is set when a removal was requested, previous entities remained in the list,
		// and the query details no longer hold any measure or dimension.
		if (entitiesToRemove.size() > 0 && prevEntities.size() > 0 && remover.getQueryDetails().stream().filter(isMeasureOrDimension).count() == 0) {
			ConversationThreadLocal.getUserConversation().setActionStatus(ActionStatus.ALL_REMOVED);
		}
		// Every REMOVE entity leaves the current list, whether matched or not.
		currEntities.removeAll(entitiesToRemove);
	}
	
	protected void removeMatchedEntities(QDEntityRemover remover,QDEntityInfo [] prevEntities, QDEntityInfo... currEntity) {
		Arrays.stream(prevEntities).forEach(entity -> {
			remove(entity, remover);
		});
		
	}

	protected void replaceEntities(QueryDetails qd, List<? extends QDEntityInfo> prevEntities, List<? extends QDEntityInfo> currEntities) {                      
		// Explicit REPLACE_FROM/REPLACE_TO pairs run first and leave the lists, so the matching
		// below sees only the rest.
		replaceExplicitEntities(qd, prevEntities, currEntities);
		List<QDEntityInfo> processed = new ArrayList<QDEntityInfo>();
		Map<List<QDEntityInfo>, QDEntityInfo[]> entriesToReplaceMap = getMatchingEntites(prevEntities,currEntities,(p, c) -> isEntitiesEqualToReplace(p,c));
		entriesToReplaceMap.forEach((currEntitiesMatched,prevEntitiesMatched) -> {
			QDEntityInfo [] keyelements = new QDEntityInfo[currEntitiesMatched.size()];
			// Each group of current entities replaces its matched previous entities by position.
			replace(qd, prevEntitiesMatched, currEntitiesMatched.toArray(keyelements));
			prevEntities.removeAll(Arrays.asList(prevEntitiesMatched));
			processed.addAll(currEntitiesMatched);
		});
		// Current entities with no match stay in the list for the caller.
		currEntities.removeAll(processed);
	}

	protected void replaceExplicitEntities(QueryDetails qd, List<? extends QDEntityInfo> prevEntities,
			List<? extends QDEntityInfo> currEntities) {
		Predicate<QDEntityInfo> isNotNull = entity -> Objects.nonNull(entity) && Objects.nonNull(entity.getConvAction());
		Predicate<QDEntityInfo> isReplaceTo = isNotNull.and(entity -> entity.getConvAction().equals(Action.REPLACE_TO));
		Predicate<QDEntityInfo> isReplaceFrom = isNotNull.and(entity -> entity.getConvAction().equals(Action.REPLACE_FROM));
		List<QDEntityInfo> replaceFromEntities = currEntities.stream().filter(isReplaceFrom).collect(Collectors.toList());
		List<QDEntityInfo> replaceToEntities = currEntities.stream().filter(isReplaceTo).collect(Collectors.toList());
		// Only REPLACE_FROM entities are matched against previous ones; REPLACE_TO entities carry
		// the new values.
		Map<List<QDEntityInfo>, QDEntityInfo[]> matchedEntries = getMatchingEntites(prevEntities,replaceFromEntities,(p, c) -> isEntitiesEqualToReplace(p,c));
		Iterator<Map.Entry<List<QDEntityInfo>, QDEntityInfo[]>> it = matchedEntries.entrySet().iterator();
		// Each REPLACE_TO entity takes the next match group in the map's iteration order and
		// replaces all previous entities of that group. REPLACE_TO entities left without a group
		// stay in the current list.
		for(QDEntityInfo entityInfo :replaceToEntities) {
			if (it.hasNext()) {
				Map.Entry<List<QDEntityInfo>, QDEntityInfo[]> entry = it.next();
			  	replace(qd, entry.getValue(), entityInfo);
			  	prevEntities.removeAll(Arrays.asList(entry.getValue()));
			  	currEntities.removeAll(entry.getKey());
			   	currEntities.remove(entityInfo);
			}
		}
		// Every REPLACE_FROM entity leaves the current list, whether or not it matched.
		currEntities.removeAll(replaceFromEntities);	
	}
	
	protected Boolean isEntitiesEqualToAdd(QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		return Arrays.equals(prevEntity.getTokens(), currEntity.getTokens());
	}

	protected Boolean isEntitiesEqualToRemove(QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		return Arrays.equals(prevEntity.getTokens(), currEntity.getTokens());
	}

	protected Boolean isEntitiesEqualToReplace(QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		return Arrays.equals(prevEntity.getTokens(), currEntity.getTokens());
	}

	protected List<QDEntityInfo> getEntities(List<? extends QDEntityInfo> entities,Action action ) {
		Predicate<QDEntityInfo> isSpecifiedAction = criteria -> (criteria.getConvAction() != null) && criteria.getConvAction().equals(action);
		return entities.stream().filter(isSpecifiedAction).collect(Collectors.toList());
	}
	
	protected Map<List<QDEntityInfo>, QDEntityInfo[]> getMatchingEntites(List<? extends QDEntityInfo> prevEntities,List<? extends QDEntityInfo> currEntities, BiPredicate<QDEntityInfo, QDEntityInfo> rule) {
		Map<List<QDEntityInfo>, QDEntityInfo[]> matchedEntriesMap = new HashMap<>();
		for (QDEntityInfo m : currEntities) {
			// Previous entities are filtered in list order, so two current entities with the same
			// matches produce arrays that compare equal.
			QDEntityInfo[] matchedEntries = prevEntities.stream().filter(e -> rule.test(e,m)).toArray(QDEntityInfo[]::new);
			List<QDEntityInfo> originalEntities = new ArrayList<>();
			originalEntities.add(m);
		   
			// A current entity with no match gets no entry. For example, if X and Y both match A
			// and Z matches B, the result is {[X, Y]: [A], [Z]: [B]}.
			if (matchedEntries.length > 0) {
				Boolean isFound = false;
				for (Map.Entry<List<QDEntityInfo>, QDEntityInfo[]> entry : matchedEntriesMap.entrySet()) {
					if (Arrays.deepEquals(matchedEntries,entry.getValue())) {
						entry.getKey().add(m);
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					matchedEntriesMap.put(originalEntities, matchedEntries);
				}
			}
		}
		return matchedEntriesMap;
	}

	protected QDEntityHandler getQDEntityHandler(QDEntityInfo entityInfo) {

		// Criteria get a handler chosen by criteria type, dimensions and wh-types get their own
		// handlers, and any other entity falls back to MeasureHandler.
		if (entityInfo instanceof QDCriteria) {
			QDCriteria criteria = (QDCriteria) entityInfo;
			return CriteriaHandler.getCriteria(criteria.getCriteriaType());
		}
		if (entityInfo instanceof QDDimension) {
			return new DimensionHandler();
		}
		if (entityInfo instanceof QDWhType) {
			return new WhTypeHandler();
		}
		return new MeasureHandler();
	}

	protected int getPriorityValue(QDEntityInfo entityInfo) {

		// Measures and dimensions rank 2 and all other entities rank 1, which decides which
		// history matches removeEntities drops.
		if ((entityInfo instanceof QDMeasure) || (entityInfo instanceof QDDimension)) {
			return 2;
		}
		return 1;
	}
}

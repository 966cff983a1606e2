/*
 * Merges the criteria of a follow-up query into the previous query's details. The static entry
 * point groups both queries' criteria by type and hands each type to a subclass picked by that
 * type. Those subclasses rely on the shared span work defined here. It adds, removes or rewrites a
 * criteria's function span and its value spans in the previous query. It also keeps the related
 * dimension or measure id in step. Every result is written into the previous query details, which
 * are then returned.
 */
package com.zoho.nlp.raz.conversation.entityhandler;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.CriteriaSubHolderHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.DateCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.NumericCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.StringCriteriaHandler;
import com.zoho.nlp.raz.conversation.entityhandler.criteriahandler.TopBottomHandler;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.conversation.util.QDEntityReplacer;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteria.QDCriteriaType;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import opennlp.tools.util.Span;

/**
 * Handles criteria related changes in razQueryDetails for conversation feature
 *
 */
public abstract class CriteriaHandler extends QDEntityHandler{
   
    /**
     * Both arguments must be RAZQueryDetails, or the casts throw ClassCastException; the previous
     * object is changed in place and returned.
     */
    public static QueryDetails processCriteria(QueryDetails prevQueryDetails, QueryDetails currentQueryDetails){
        RAZQueryDetails prevQd = (RAZQueryDetails)prevQueryDetails;
        RAZQueryDetails currQd = (RAZQueryDetails)currentQueryDetails;
        Map<QDCriteriaType, List<QDCriteria>> prevCriteriasMap =  getTypeWiseCriteria(prevQd.getCriterias());
        Map<QDCriteriaType, List<QDCriteria>> currCriteriasMap =  getTypeWiseCriteria(currQd.getCriterias());
        // Only the types present in the current query are visited, in HashMap order; previous
        // criteria of a type the current query lacks are left as they are.
        currCriteriasMap.entrySet().forEach( entry -> {
            QDCriteriaType type = entry.getKey();
            CriteriaHandler handler = getCriteria(type);
            // The previous list is null when the previous query had no criteria of this type, so
            // each processIndvCriterias implementation receives that null.
            handler.processIndvCriterias(prevQueryDetails, prevCriteriasMap.get(type), entry.getValue());
        });
        return prevQueryDetails;
    }
    /**
     * After the base class adds the criteria, its related id is refreshed from its related
     * dimension or measure.
     */
    @Override
    protected void addEntity(QueryDetails qd, QDEntityInfo entityInfo) {
        super.addEntity(qd, entityInfo); 
        QDCriteria criteria = (QDCriteria)entityInfo;
        // If neither a related dimension nor a related measure is set, getRelatedEntityID returns
        // the existing related id, so the value stays unchanged.
        criteria.setRelatedId(getRelatedEntityID(criteria));
    }
    @Override
    protected void replaceEntity(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
        // Same refresh as addEntity, but for the criteria that takes the previous one's place.
        super.replaceEntity(qd, prevEntity, currEntity);
        QDCriteria currCriteria = (QDCriteria)currEntity;
        currCriteria.setRelatedId(getRelatedEntityID(currCriteria));
    }
    @Override
    public void remove(QDEntityInfo entity, QDEntityRemover remover) {
        QDCriteria criteria = (QDCriteria) entity;
        if(criteria != null){
            remover.removeSpan(criteria.getFunctionSpan());
            QDCriteriaSubHolder[] subHolders = criteria.getQDCriteriaSubHolders();
            if(subHolders != null){
                for(QDCriteriaSubHolder subHolder : subHolders){
                    remover.removeSpan(subHolder.getCriteriaValSpan());
                }
            }
            super.remove(criteria, remover);
        }
    }  
    @Override
    public int add(QDEntityInfo entity, QDEntityAdder adder) {
        QDCriteria criteria = (QDCriteria) entity;
        if(criteria != null){
            // The method reference lets the adder write the new position of the function span back
            // into the criteria.
            adder.addSpan(criteria.getFunctionSpan(), criteria.getFunctionTokens(), criteria::setFunctionSpan);
            QDCriteriaSubHolder[] subHolders = criteria.getQDCriteriaSubHolders();
            if(subHolders != null){
                for(QDCriteriaSubHolder subHolder : subHolders){
                    adder.addSpan(subHolder.getCriteriaValSpan(), subHolder.getUserTokens(), subHolder::setCriteriaValSpan);
                }
            }
            // The index comes from the base add, which runs after the function and value spans are
            // inserted.
            return super.add(criteria, adder);
        }
        // With no criteria, nothing is inserted and the adder's current index is returned as is.
        return adder.getIndexToAdd(); 
    }
    @Override
    public void replace(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
        QDCriteria prevCriteria = (QDCriteria)prevEntity;
        QDCriteria currCriteria = (QDCriteria)currEntity;
        QDEntityReplacer replacer = new QDEntityReplacer(qd, prevCriteria, currCriteria);
        String tokens[] = prevCriteria.getTokens();
        // The function span is replaced only when the previous criteria has tokens of its own.
        if(tokens != null && tokens.length > 0){
            replacer.replaceSpanAndToken(QDCriteria::getFunctionTokens, QDCriteria::getFunctionSpan, currCriteria::setFunctionSpan); // function span
        }
        QDCriteriaSubHolder[] subHolders = prevCriteria.getQDCriteriaSubHolders();
        if(subHolders != null){
            List<Span> toBeReplaced = new ArrayList<>();
            for(QDCriteriaSubHolder subHolder : subHolders){
                // to be removed
                toBeReplaced.add(subHolder.getCriteriaValSpan());
            }   
            // The spans of the previous values are merged into ranges. Ranges are removed from the
            // last to the first, and the current values are written once at the first range's
            // start, so the new values take the place of the old ones.
            List<Span> rangeSpans = new ArrayList<>(ConvUtil.getRange(toBeReplaced));
            // Example: value ranges [2,4) and [7,9) sorted descending give [7,9) then [2,4). The
            // later range is removed first, and the current values are added at 2.
            Collections.sort(rangeSpans, Collections.reverseOrder());
            for(int i = 0; i < rangeSpans.size(); i++){
                Span span = rangeSpans.get(i);
                int index = span.getStart();
                QDEntityRemover remover = new QDEntityRemover(qd);
                remover.removeSpan(span); // Sub holder
                subHolders = currCriteria.getQDCriteriaSubHolders();
                // The insertion happens only on the last pass, that is, at the range with the
                // lowest start. Every older range has already been removed at that point.
                if(subHolders != null && i == rangeSpans.size() - 1){
                    for(QDCriteriaSubHolder subHolder : subHolders){
                        QDEntityAdder adder = new QDEntityAdder(qd, index);
                        // Each addSpan returns the next free index, so the current values are
                        // placed one after another in sub-holder order.
                        index = adder.addSpan(subHolder.getCriteriaValSpan(), subHolder.getUserTokens(), subHolder::setCriteriaValSpan);
                    } 
                } 
            }     
        }
        // This must run before super.replace so that the related id and related entities of the
        // current criteria are settled first.
        replaceQDEntityInfo(qd, prevCriteria, currCriteria); // Criteria and it's related entities
        super.replace(qd, prevEntity, currEntity);
    }
    @Override
    protected void addEntities(List<? extends QDEntityInfo> prevEntities, List<? extends QDEntityInfo> currEntities, QDEntityAdder adder){
        List<QDEntityInfo> entitiesToAdd = getEntities(currEntities, Action.ADD); 
        Map<List<QDEntityInfo>, QDEntityInfo[]> entriesToAddMap = getMatchingEntites(prevEntities, entitiesToAdd, this::isEntitiesEqualToAdd);
        entriesToAddMap.forEach((key, val) ->{
            QDEntityInfo[] keyelements = new QDEntityInfo[key.size()];
            addMatchedEntities(adder, val, key.toArray(keyelements));
            // Matched entries are dropped from every list so the base addEntities does not add
            // them again as whole criteria.
            prevEntities.removeAll(Arrays.asList(val));
            currEntities.removeAll(key);
            entitiesToAdd.removeAll(key);
        }); 
        super.addEntities(prevEntities, currEntities, adder);
    }
    protected void addMatchedEntities(QDEntityAdder adder, QDEntityInfo[] prevEntities, QDEntityInfo... currEntity){
        // Only the first element of each array is used.
        CriteriaSubHolderHandler.add(adder, (QDCriteria)prevEntities[0], (QDCriteria)currEntity[0]); // Criteria Values are added for a case of criteria deleted and needs to be added
    }
    @Override
    protected void removeMatchedEntities(QDEntityRemover remover, QDEntityInfo[] prevEntities, QDEntityInfo... currEntity) {
        CriteriaSubHolderHandler.remove(remover, (QDCriteria)prevEntities[0], (QDCriteria)currEntity[0]); // To remove the specific values of a criteria like singular string values, plural string values
    }
    @Override
    protected Boolean isEntitiesEqualToAdd(QDEntityInfo prev, QDEntityInfo curr){
        return isEntitiesEqualToReplace(prev, curr);
    }
    @Override
    protected Boolean isEntitiesEqualToReplace(QDEntityInfo prev, QDEntityInfo curr) {
        QDCriteria prevCriteria = (QDCriteria) prev;
        QDCriteria currCriteria = (QDCriteria) curr;
        Boolean sameTokens = prev.getTokens() != null && curr.getTokens() != null && Arrays.equals(prev.getTokens(), curr.getTokens());
        Boolean sameRelatedDimension = prevCriteria.getRelatedDimension() != null && currCriteria.getRelatedDimension() != null && Arrays.equals(prevCriteria.getRelatedDimension().getTokens(), currCriteria.getRelatedDimension().getTokens());
        Boolean sameRelatedMeasure = prevCriteria.getRelatedMeasure() != null && currCriteria.getRelatedMeasure() != null && Arrays.equals(prevCriteria.getRelatedMeasure().getTokens(), currCriteria.getRelatedMeasure().getTokens());
        return sameTokens || sameRelatedDimension || sameRelatedMeasure;
    }
    @Override
    protected Boolean isEntitiesEqualToRemove(QDEntityInfo prev, QDEntityInfo curr){
        QDCriteria prevCriteria = (QDCriteria) prev;
        QDCriteria currCriteria = (QDCriteria) curr;
        Boolean sameTokens = prev.getTokens() != null && curr.getTokens() != null && Arrays.equals(prev.getTokens(), curr.getTokens());
        Boolean sameRelatedDimension = prevCriteria.getRelatedDimension() != null && currCriteria.getRelatedDimension() != null && Arrays.equals(prevCriteria.getRelatedDimension().getTokens(), currCriteria.getRelatedDimension().getTokens());
        Boolean sameRelatedMeasure = prevCriteria.getRelatedMeasure() != null && currCriteria.getRelatedMeasure() != null && Arrays.equals(prevCriteria.getRelatedMeasure().getTokens(), currCriteria.getRelatedMeasure().getTokens()); 
        return sameTokens || sameRelatedDimension || sameRelatedMeasure || isSameCriteriaToken(prevCriteria, currCriteria); // Criteria with same values are compared
    }
    private Boolean isSameCriteriaToken(QDCriteria prevCriteria, QDCriteria currCriteria) {
        // Compares every pair of previous and current sub-holders and stops at the first equal
        // pair of user tokens. The result is false when either side has no sub-holders.
        QDCriteriaSubHolder[] prevs = prevCriteria.getQDCriteriaSubHolders();
        QDCriteriaSubHolder[] currs = currCriteria.getQDCriteriaSubHolders();
        if(!(ConvUtil.isEmpty(currs) || ConvUtil.isEmpty(prevs))){
           for(QDCriteriaSubHolder prev : prevs){
                for(QDCriteriaSubHolder curr : currs){
                    if(ConvUtil.isEqual(prev.getUserTokens(), curr.getUserTokens())){
                        return true;
                    }
                }
           }
        }
        return false;
    }
    public static Integer getRelatedEntityID(QDCriteria criteria){
        // The related dimension's id takes precedence over the related measure's id.
        if(criteria.getRelatedDimension() != null){
            return criteria.getRelatedDimension().getId();
        }else if(criteria.getRelatedMeasure() != null){
            return criteria.getRelatedMeasure().getId();
        }
        return criteria.getRelatedId(); 
    }
    /*
        Replaces the related entities informations in criteria. Eg: related dimension of criteria.
	    If the current criteria has no related entity, the previous criteria's related entity is kept; if it has a different one, the previous related criteria is removed from qd
    */
    protected void replaceQDEntityInfo(QueryDetails qd, QDCriteria prevCriteria, QDCriteria currCriteria) {
        Integer pRelatedId = prevCriteria.getRelatedId();
        Integer cRelatedID = currCriteria.getRelatedId();
        // When the previous criteria has no related id, the current one is kept as is. When both
        // ids are equal, nothing changes.
        if(pRelatedId != null){
            if(cRelatedID == null){
                currCriteria.setRelatedId(pRelatedId);
                currCriteria.setRelatedMeasure(prevCriteria.getRelatedMeasure());
                currCriteria.setRelatedDimension(prevCriteria.getRelatedDimension());
            }else if(!Objects.equals(pRelatedId, cRelatedID)){
                removeRelatedEntity(qd, prevCriteria);
            }
        }
    }
    // if measure and dimension doesn't pair, then remove the criteria
    protected void removeRelatedEntity(QueryDetails queryDetails, QDCriteria criteria){
        RAZQueryDetails qd = (RAZQueryDetails)queryDetails;
        Integer relatedId = criteria.getRelatedId();
        if(relatedId != null){
            qd.removeCriteria(relatedId);
        }
    }
    /**
     * Each criteria type implements its own merge of the previous and current lists into the
     * previous query details.
     */
    public abstract QueryDetails processIndvCriterias(QueryDetails prevQueryDetails,List<QDCriteria> prevCriterias,List<QDCriteria> currCriterias);
    /**
     * Criteria keep their array order within each type's list. A null array throws
     * NullPointerException.
     */
    public static Map<QDCriteriaType,List<QDCriteria>> getTypeWiseCriteria(QDCriteria[] criterias){
        Map<QDCriteriaType,List<QDCriteria>> map = new HashMap();
        for (QDCriteria criteria : criterias) {
            QDCriteriaType type = criteria.getCriteriaType();
            if(!map.containsKey(type)){
                map.put(type, new ArrayList());
            }
            map.get(type).add(criteria);
        }
        return map;
    }
    /**
     * A new handler instance is created on every call.
     */
    public static CriteriaHandler getCriteria(QDCriteriaType type){
        CriteriaHandler handler = null; 
        switch(type){
            case DATE_CRITERIA:
                handler = new DateCriteriaHandler();
                break;
            case NUMERIC_CRITERIA:
                handler = new NumericCriteriaHandler();
                break;
            case TOP_BOTTOM_CRITERIA:
                handler = new TopBottomHandler();
                break;
            // Unknown criteria are handled in the same way as string criteria.
            case UNKNOWN_CRITERIA:
            case STRING_CRITERIA:
                handler = new StringCriteriaHandler();
                break;
            default:
                // Any type not listed above ends here with an exception.
                throw new UnsupportedOperationException("Not supported yet."); 
        }
        return handler;
    }
}

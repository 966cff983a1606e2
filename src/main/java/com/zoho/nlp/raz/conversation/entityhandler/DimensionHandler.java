/*
 * Merges the dimensions of a follow-up query into the previous query's details. Date dimensions
 * are first split out of both lists and merged on their own. Their insertion point follows the
 * last previous date dimension. The rest are then added, removed and replaced, with new spans
 * appended at the end of the previous sentence. Before adding, entities from the conversation
 * history that match a new dimension's tokens and rank lower are removed. A new dimension that
 * matches a previous one by tokens replaces it and is not inserted.
 */
package com.zoho.nlp.raz.conversation.entityhandler;

import com.zoho.nlp.conversation.Action;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;
import com.zoho.nlp.raz.conversation.data.RAZConversationHistory;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;
import com.zoho.nlp.raz.conversation.util.QDEntityReplacer;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Handles dimension related changes in razQueryDetails for conversation feature
 *
 */
public class DimensionHandler extends QDEntityHandler {
    /**
     * The previous query details are changed in place and returned.
     */
    public QueryDetails processDimension(QueryDetails prevQd, QueryDetails currQd){
       RAZQueryDetails pqd = (RAZQueryDetails)prevQd;
       RAZQueryDetails cqd = (RAZQueryDetails)currQd;
       List<QDEntityInfo> prevEntities = ConvUtil.toList(pqd.getDimensions());
       List<QDEntityInfo> currEntities = ConvUtil.toList(cqd.getDimensions());
       // New dimensions are appended after the last token of the previous sentence; with no tokens
       // the index is 0.
       int index = pqd.getSentence().getTokensAfterTokenization() != null ? pqd.getSentence().getTokensAfterTokenization().length: 0 ;
       // Date dimensions are handled separately before the remaining dimensions
       handleDateDimensions(pqd, prevEntities, currEntities, index); 
       addEntities(prevEntities, currEntities, new QDEntityAdder(pqd, index));      
       removeEntities(prevEntities, currEntities, new QDEntityRemover(pqd));
       // Replacement runs only when current dimensions are left after adding and removing.
       if(currEntities != null && currEntities.size() > 0){
           replaceEntities(pqd, prevEntities,currEntities);
       }
       return pqd;
    }
    @Override
    protected void addEntities(List<? extends QDEntityInfo> prevEntities, List<? extends QDEntityInfo> currEntities, QDEntityAdder adder){
        // Entities that the conversation history associates with a new dimension's tokens are
        // removed when their priority value is lower than the new dimension's. Each is removed by
        // the handler for its own kind.
        List<QDEntityInfo> entitiesToAdd = getEntities(currEntities, Action.ADD); 
        // implicit added entities
        entitiesToAdd.forEach( entity -> {
              QDEntityInfo[] matchedImplicitEntities = ((RAZConversationHistory)ConversationThreadLocal.getUserConversation()).getMatchingEntityInfo(entity.getTokens());
              if(matchedImplicitEntities !=null){
                 int actualEntityPriority = getPriorityValue(entity);
                 for(QDEntityInfo matchedEntity : matchedImplicitEntities){
                     int matchedEntityPriority = getPriorityValue(matchedEntity);
                     if(matchedEntityPriority < actualEntityPriority ){
                         getQDEntityHandler(matchedEntity).remove(matchedEntity, new QDEntityRemover(adder.getQueryDetails())); 
                     }
                 }
              }
        });
        // A new dimension whose tokens match a previous one replaces it instead of being inserted.
        Map<List<QDEntityInfo>, QDEntityInfo[]> entriesToAddMap = getMatchingEntites(prevEntities, entitiesToAdd, this::isEntitiesEqualToAdd);
        entriesToAddMap.forEach((key, val) ->{
            QDEntityInfo[] keyelements = new QDEntityInfo[key.size()];
            replace(adder.getQueryDetails(),val, key.toArray(keyelements));
            // Matched entries leave every list so the base addEntities does not insert them.
            prevEntities.removeAll(Arrays.asList(val));
            currEntities.removeAll(key);
            entitiesToAdd.removeAll(key);
        });
        super.addEntities(prevEntities, currEntities, adder);
    }
    @Override
    protected void replaceEntities(QueryDetails razQD, List<? extends QDEntityInfo> prevDimensions, List<? extends QDEntityInfo> currDimensions) {
        // After the base pass, any current dimensions still in the list are replaced as one batch.
        super.replaceEntities(razQD, prevDimensions, currDimensions);
        if(currDimensions.size() > 0){
            replace(razQD,prevDimensions.toArray(new QDEntityInfo[prevDimensions.size()]),currDimensions.toArray(new QDEntityInfo[currDimensions.size()]));   
        }
    }
    @Override
    public int add(QDEntityInfo entity, QDEntityAdder adder) {
        QDDimension dimension = (QDDimension)entity;
        adder.addSpan(dimension.getFunctionSpan(), dimension.getFunctionTokens(), dimension::setFunctionSpan);
        return super.add(entity, adder);
    }
    @Override
    public void remove(QDEntityInfo entity, QDEntityRemover remover) {
        QDDimension dimension = (QDDimension)entity;
        remover.removeSpan(dimension.getFunctionSpan());
        super.remove(dimension, remover);
    }
    @Override
    public void replace(QueryDetails razQD, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
        QDDimension prevDimension = (QDDimension)prevEntity;
        QDDimension currDimension =  (QDDimension)currEntity;
        QDEntityReplacer replacer = new QDEntityReplacer(razQD, prevDimension, currDimension);
        replacer.replaceSpanAndToken(QDDimension::getFunctionTokens, QDDimension::getFunctionSpan, currDimension::setFunctionSpan);
        if(ConvUtil.isEmpty(currDimension.getSortTokens())){
            currDimension.setSortTokens(prevDimension.getSortTokens()); 
        }
        if(currDimension.getSpan() == null || ConvUtil.isEmpty(currDimension.getTokens())){
            currEntity.setSpan(prevEntity.getSpan());
            currEntity.setTokens(prevEntity.getTokens());
        }
        super.replace(razQD, prevEntity, currEntity);
    }
    @Override
    protected Boolean isEntitiesEqualToReplace(QDEntityInfo prev, QDEntityInfo curr){
        Boolean isSameTokens =  prev.getTokens() != null && curr.getTokens() != null && super.isEntitiesEqualToReplace(prev, curr);
        return isSameTokens || isSameFunctionToken((QDDimension)prev,(QDDimension)curr);
    }
    @Override
    protected Boolean isEntitiesEqualToRemove(QDEntityInfo prev, QDEntityInfo curr){
        return isEntitiesEqualToReplace(prev, curr);
    }
    @Override
    protected Boolean isEntitiesEqualToAdd(QDEntityInfo prev, QDEntityInfo curr){
        return prev.getTokens() != null && curr.getTokens() != null && super.isEntitiesEqualToReplace(prev, curr);
    }
    private Boolean isSameFunctionToken(QDDimension prev,QDDimension curr) {
        // Applies only when both dimensions have null tokens. The function tokens are joined with
        // spaces and passed through translateDateFunction, so different phrasings that translate
        // to the same string match.
        if(prev != null && curr != null && prev.getTokens() == null  && curr.getTokens() == null){
            if(prev.getFunctionTokens() != null && curr.getFunctionTokens() != null ){
                String prevFuncToken = EntityFunction.translateDateFunction(String.join(" ",prev.getFunctionTokens()));
                String currFuncToken = EntityFunction.translateDateFunction(String.join(" ",curr.getFunctionTokens()));
                return prevFuncToken.equals(currFuncToken);
            }
        }
        return Boolean.FALSE;
    }
    private void  handleDateDimensions(QueryDetails qd, List<QDEntityInfo> prevEntities, List<QDEntityInfo> currEntities, int indexToAdd) {
        // A dimension whose data type is null makes this predicate throw NullPointerException.
        Predicate<QDEntityInfo> p = entity -> ((QDDimension)entity).getDataType().equals("date");
        List<QDEntityInfo> prevDateDimensions = prevEntities.stream().filter(p).collect(Collectors.toList());
        List<QDEntityInfo> currDateDimensions = currEntities.stream().filter(p).collect(Collectors.toList());
        // Removing the date dimensions from the caller's lists keeps them out of the later
        // non-date passes.
        prevEntities.removeAll(prevDateDimensions);
        currEntities.removeAll(currDateDimensions);
        // Example: if the last previous date dimension spans [3,5), new date dimensions are added
        // at 5. With no previous date dimension, the sentence-end index is used.
        indexToAdd = prevDateDimensions != null && prevDateDimensions.size() > 0 ? prevDateDimensions.get(prevDateDimensions.size()-1).getSpan().getEnd() : indexToAdd;
        addEntities(prevDateDimensions, currDateDimensions, new QDEntityAdder(qd, indexToAdd));      
        removeEntities(prevDateDimensions, currDateDimensions, new QDEntityRemover(qd));
        if(currDateDimensions != null && currDateDimensions.size() > 0){
           replaceEntities(qd,prevDateDimensions,currDateDimensions);
        }
    }
}

/*
 * Keeps the query's single wh-type in step with a follow-up query. The base array replace pairs
 * the two by position, so the current wh-type replaces the previous one or is added. The hooks
 * also update the query details' wh-type field.
 */
package com.zoho.nlp.raz.conversation.entityhandler;

import com.zoho.nlp.dataholder.core.QDWhType;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.raz.conversation.util.QDEntityAdder;
import com.zoho.nlp.raz.conversation.util.QDEntityRemover;

public class WhTypeHandler extends QDEntityHandler {

	public QueryDetails processWhType(QueryDetails pqd, QueryDetails cqd) {
        QDWhType prevWhType = pqd.getQdWhType();
        QDWhType currWhType = cqd.getQdWhType();
        // An empty array makes the base replace add the current wh-type instead of replacing one.
        QDEntityInfo[] prevWhTypes = (prevWhType == null) ? new QDEntityInfo[] {} : new QDEntityInfo[] {prevWhType};
        // With no current wh-type, the previous one is kept unchanged.
        if(currWhType != null) {
           QDEntityInfo[] currWhTypes = {currWhType};   
           replace(pqd, prevWhTypes,currWhTypes);
        }
		return pqd;
	}
	
	@Override
	protected void addEntity(QueryDetails qd, QDEntityInfo entityInfo) {
		// The base add assigns the id first, then the entity becomes the query's wh-type.
		super.addEntity(qd, entityInfo);
		qd.setQdWhType((QDWhType)entityInfo);
	}
	
	@Override
	protected void removeEntity(QueryDetails qd, QDEntityInfo entityInfo) {
		// The wh-type field is cleared before the base removal renumbers the remaining entities.
		qd.setQdWhType(null);
		super.removeEntity(qd, entityInfo);
	}
	
	@Override
	protected void replaceEntity(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		super.replaceEntity(qd, prevEntity, currEntity);
		// The current wh-type keeps the previous id and becomes the query's wh-type.
		currEntity.setId(prevEntity.getId());
		qd.setQdWhType((QDWhType)currEntity);
	}

	@Override
	public int add(QDEntityInfo entity, QDEntityAdder adder) {
		return super.add(entity, adder);
	}

	@Override
	public void remove(QDEntityInfo entity, QDEntityRemover remover) {
		super.remove(entity, remover);
	}

	@Override
	public void replace(QueryDetails qd, QDEntityInfo prevEntity, QDEntityInfo currEntity) {
		super.replace(qd, prevEntity, currEntity);
	}

}

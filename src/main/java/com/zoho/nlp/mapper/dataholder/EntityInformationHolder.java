package com.zoho.nlp.mapper.dataholder;

import com.zoho.nlp.mapper.EntityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A growing list of mapped entities (one partial combination of implicit entities). A clone holds
 * its own list with the same entities.
 */
public class EntityInformationHolder implements Cloneable {

    private List<EntityInfo> entityInformationList = new ArrayList<>();

    public void addEntityInfo(EntityInfo entityInfo) {
        entityInformationList.add(entityInfo);
    }

    public List<EntityInfo> getEntityInformationList() {
        // This is the live list, so changes made through it change the holder.
        return entityInformationList;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        EntityInformationHolder clone = (EntityInformationHolder) super.clone();
        // Gives the clone its own list, so adding to one holder never changes the other; the
        // entities themselves are shared.
        clone.entityInformationList = new ArrayList<>(entityInformationList);
        return clone;
    }
}

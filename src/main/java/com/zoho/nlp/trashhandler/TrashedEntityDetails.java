package com.zoho.nlp.trashhandler;

import com.zoho.nlp.dataholder.EntityType;

/**
 * Text of an entity of the query that no interpretation used, and its kind.
 */
public class TrashedEntityDetails {

    /**
     * Neither value is checked, so either may be null.
     */
    private final String entity;
    private final EntityType entityType;

    public TrashedEntityDetails(String entity, EntityType entityType) {
        this.entity = entity;
        this.entityType = entityType;
    }

    public String getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        // Prints the kind, a colon, then the text; a null kind prints as null:text.
        return entityType + ":" + entity;
    }
}

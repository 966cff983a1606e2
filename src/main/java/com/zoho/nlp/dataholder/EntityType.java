/*
 * Declares one accessor that returns an implementor's entity type as an int.
 */
package com.zoho.nlp.dataholder;

public interface EntityType
{
	public int getEntityType();
}

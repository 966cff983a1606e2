package com.zoho.nlp.datamodel.graph;

/**
 * Constants shared by the relation graph classes that implement it.
 */
public interface DBRelationConstants {
}

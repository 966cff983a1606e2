/*
 * Names eighteen match kinds, one for each pairing of column, table or table-column target with
 * actual or synonym text and direct, stemmed or partial matching; the enum holds no fields or
 * behaviour.
 */
package com.zoho.nlp.matchfinder.dbmeta;

/**
 * This enum is to identify direct, stemmed and partial match
 *
 */
public enum DBMetaMatchSubStage {

	COLUMN_ACTUAL_DIRECT,
	COLUMN_SYNONYM_DIRECT,
	COLUMN_ACTUAL_STEMMED,
	COLUMN_SYNONYM_STEMMED,
	COLUMN_ACTUAL_PARTIAL,
	COLUMN_SYNOYM_PARTIAL,

	TABLE_ACTUAL_DIRECT,
	TABLE_SYNONYM_DIRECT,
	TABLE_ACTUAL_STEMMED,
	TABLE_SYNONYM_STEMMED,
	TABLE_ACTUAL_PARTIAL,
	TABLE_SYNOYM_PARTIAL,

	TABLE_COLUMN_ACTUAL_DIRECT,
	TABLE_COLUMN_SYNONYM_DIRECT,
	TABLE_COLUMN_ACTUAL_STEMMED,
	TABLE_COLUMN_SYNONYM_STEMMED,
	TABLE_COLUMN_ACTUAL_PARTIAL,
	TABLE_COLUMN_SYNOYM_PARTIAL,

}

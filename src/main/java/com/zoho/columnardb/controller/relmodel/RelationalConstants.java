/*
 * Fixed integer positions 0 to 5, named for relationship-table fields, shared with RelationalAPI
 * through its implements clause.
 */
package com.zoho.columnardb.controller.relmodel;

public interface RelationalConstants {
	
	public final int RELTABLE_ID = 0;
	public final int RELTABLE_PARENT_TABLE = 1;
	public final int RELTABLE_CHILD_TABLE = 2;
	public final int RELTABLE_JOIN_DATA = 3;
	public final int RELTABLE_JOIN_NAME = 4;
	public final int RELTABLE_CONSTRAINT_ID = 5;
}

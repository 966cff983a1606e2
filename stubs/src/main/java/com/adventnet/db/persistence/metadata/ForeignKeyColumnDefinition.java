// Stand-in for the persistence framework's foreign key column pair (com.adventnet.db.persistence.metadata):
// a local column and the master table's column it refers to.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

	private final ColumnDefinition local;
	private final ColumnDefinition referenced;

	public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
		this.local = local;
		this.referenced = referenced;
	}

	public ColumnDefinition getLocalColumnDefinition() {
		return local;
	}

	public ColumnDefinition getReferencedColumnDefinition() {
		return referenced;
	}
}

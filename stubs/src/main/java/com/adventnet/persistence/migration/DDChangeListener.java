// Stand-in for the persistence framework's data dictionary change listener
// (com.adventnet.persistence.migration.DDChangeListener): called by the schema migration before and after
// it alters a table; the migration type tells an install from an upgrade.
package com.adventnet.persistence.migration;

import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {

	enum MigrationType {
		INSTALL, UPGRADE
	}

	/** false: the migration skips the alteration. */
	boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception;

	void postInvokeForAlterTable(AlterTableQuery atq) throws Exception;

	MigrationType getMigrationType();
}

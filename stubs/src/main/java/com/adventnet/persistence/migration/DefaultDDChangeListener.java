// Stand-in for the persistence framework's default data dictionary change listener
// (com.adventnet.persistence.migration.DefaultDDChangeListener): lets every alteration run and does
// nothing after it; the migration sets the type it runs as.
package com.adventnet.persistence.migration;

import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener implements DDChangeListener {

	private MigrationType migrationType;

	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {
		return true;
	}

	public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
	}

	public void setMigrationType(MigrationType migrationType) {
		this.migrationType = migrationType;
	}

	public MigrationType getMigrationType() {
		return migrationType;
	}
}

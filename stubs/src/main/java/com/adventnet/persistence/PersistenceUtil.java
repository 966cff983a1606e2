// Stand-in for the persistence framework's helpers (com.adventnet.persistence.PersistenceUtil), with
// the table ordering the REST framework calls.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

	/**
	 * The tables ordered so that each comes after the tables its foreign keys refer to (masters
	 * before slaves); the given order is kept otherwise.
	 */
	public static List<String> sortTables(List<String> tableNames) throws Exception {
		List<String> sorted = new ArrayList<String>();
		for (String t : tableNames) {
			place(t, tableNames, sorted, new ArrayList<String>());
		}
		return sorted;
	}

	private static void place(String table, List<String> all, List<String> sorted, List<String> visiting) throws Exception {
		if (containsIgnoreCase(sorted, table) || containsIgnoreCase(visiting, table)) {
			return;
		}
		visiting.add(table);
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		if (td != null) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				for (String t : all) {
					if (t.equalsIgnoreCase(fk.getMasterTableName())) {
						place(t, all, sorted, visiting);
					}
				}
			}
		}
		sorted.add(table);
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String l : list) {
			if (l.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}

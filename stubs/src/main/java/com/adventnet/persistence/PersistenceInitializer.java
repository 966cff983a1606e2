// Stand-in for the persistence framework's initializer (com.adventnet.persistence.PersistenceInitializer),
// with only the members the accounts server and the e-discovery agent call: the loaded modules, the database configuration, read off the JDBC settings
// of the DataSourceBean stand-in, and whether this start is a cold one (the database holds none of the
// defined tables yet, so the install has to run).
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class PersistenceInitializer {

	/** "DBName" is mysql or postgres after the JDBC URL; any other name is the system property persistence.<name>. */
	public static String getConfigurationValue(String name) {
		if ("DBName".equals(name)) {
			return url().startsWith("jdbc:postgresql:") ? "postgres" : "mysql";
		}
		return System.getProperty("persistence." + name);
	}

	public static boolean isColdStart() throws Exception {
		try (Connection con = DriverManager.getConnection(url(), System.getProperty("persistence.db.user", "security"), System.getProperty("persistence.db.password", "security"))) {
			for (String table : MetaDataUtil.getTableNames()) {
				try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, table, null)) {
					if (rs.next()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** The modules whose tables are defined (MetaDataUtil.addTableDefinition(module, td)), in load order; a new list. */
	public static java.util.List<String> getModuleNames() {
		return MetaDataUtil.getModuleNames();
	}

	private static String url() {
		return System.getProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security");
	}
}

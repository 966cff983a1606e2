// Stand-in for the persistence framework's initializer (com.adventnet.persistence.PersistenceInitializer),
// with only the members the accounts server and the e-discovery agent call: the loaded modules, the database configuration, read off the JDBC settings
// of the DataSourceBean stand-in, and whether this start is a cold one (no start has found this database cold
// yet, so the install has to run; the first that does records it in the table persistence_install, as the
// framework keeps its own state in the database: tables that code made before the install do not make a start warm).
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
			try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "persistence_install", null)) {
				if (rs.next()) {
					return false;
				}
			}
			try (java.sql.Statement st = con.createStatement()) {
				st.executeUpdate("CREATE TABLE IF NOT EXISTS persistence_install (install_time BIGINT)");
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

// Stand-in for the persistence framework's data source bean (com.adventnet.ds.DataSourceBean): JDBC
// connections to the database of a data space, and queries whose result set a handler reads. Every
// data space lives in one database, given by the system properties persistence.db.url,
// persistence.db.user and persistence.db.password (by default the local MariaDB database "security").
// The defined tables that the database lacks are created when a connection is first taken after
// they are defined, as the install of the modules does.
package com.adventnet.ds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class DataSourceBean {

	private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

	public Connection getConnection() throws SQLException {
		Connection con = DriverManager.getConnection(System.getProperty("persistence.db.url", "jdbc:mariadb://127.0.0.1:3306/security"),
				System.getProperty("persistence.db.user", "security"), System.getProperty("persistence.db.password", "security"));
		try {
			for (String table : MetaDataUtil.getTableNames()) {
				createTable(con, table);
			}
		} catch (SQLException ex) {
			con.close();
			throw ex;
		} catch (Exception ex) {
			con.close();
			throw new SQLException(ex);
		}
		return con;
	}

	/** Creates the table (after the tables its foreign keys refer to) unless it was created before. */
	private static void createTable(Connection con, String tableName) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		// a resource that holds only sub-resources (as OAuthZID its restricted scopes) has no columns, so no table
		if (td == null || td.getColumnList().isEmpty() || CREATED.contains(td.getTableName().toLowerCase())) {
			return;
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			if (!fk.getMasterTableName().equalsIgnoreCase(tableName)) {
				createTable(con, fk.getMasterTableName());
			}
		}
		try (Statement st = con.createStatement()) {
			st.executeUpdate(RelationalAPI.getInstance().getCreateTableSQL(td));
		}
		CREATED.add(td.getTableName().toLowerCase());
	}

	/** Runs the query with the arguments bound in order and hands its result set to a new handler of the class. */
	public <T extends ResultSetHandler> T executeQuery(Class<T> handlerClass, String sql, Object... args) throws Exception {
		T handler = handlerClass.getDeclaredConstructor().newInstance();
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; args != null && i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				handler.populate(rs);
			}
		}
		return handler;
	}

	/** Runs the insert, update or delete with the arguments bound in order; returns the count of rows it changed. */
	public int executeUpdate(String sql, Object... args) throws SQLException {
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; args != null && i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}
}

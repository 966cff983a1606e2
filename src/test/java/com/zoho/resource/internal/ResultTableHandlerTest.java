/*
 * Checks that ResultTableHandler keeps a JDBC result by the table and column names registered in
 * the metadata. The test creates a scratch table in the local MariaDB, fills it, registers a
 * definition with upper-case column names and populates the handler from a query. The table is
 * dropped before the asserts run, since the handler keeps the rows after the result set is closed.
 */
package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A result table read from the local MariaDB (security/security on 127.0.0.1:3306). */
class ResultTableHandlerTest {

	@Test
	void queryResultIsKeptByDefinedTableAndColumnNames() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/security", "security", "security"); Statement st = con.createStatement()) {
			// Dropped first, so a table left behind by a failed run does not break the CREATE.
			st.executeUpdate("DROP TABLE IF EXISTS RtWidget");
			st.executeUpdate("CREATE TABLE RtWidget (widget_id BIGINT PRIMARY KEY, name VARCHAR(50) NOT NULL)");
			st.executeUpdate("INSERT INTO RtWidget VALUES (1, 'one'), (2, 'two')");
			// defined once the table stands: a data source connection (the started services' tasks) makes every defined table
			MetaDataUtil.addTableDefinition(new TableDefinition("RtWidget").addColumnDefinition(new ColumnDefinition("WIDGET_ID", Types.BIGINT, 0, false, null))
				.addColumnDefinition(new ColumnDefinition("NAME", Types.VARCHAR, 50, false, null)));
			ResultTableHandler rth = new ResultTableHandler();
			try (ResultSet rs = st.executeQuery("SELECT widget_id, name FROM RtWidget ORDER BY widget_id")) {
				rth.populate(rs);
			}
			st.executeUpdate("DROP TABLE RtWidget");

			// The names follow the definition's upper case, though the query named the columns in
			// lower case.
			assertEquals(Arrays.asList("WIDGET_ID", "NAME"), rth.columnNames);
			assertEquals(Arrays.asList("one", "two"), rth.getValues("RtWidget", "NAME"));
			Map<String, Object> row = rth.getRow("RtWidget", "NAME", "two");
			assertEquals(2L, ((Number) row.get("WIDGET_ID")).longValue());
			// A value no row holds gives null.
			assertNull(rth.getRow("RtWidget", "NAME", "three"));
		}
	}
}

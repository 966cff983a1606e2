/*
 * Runs the agent's SQL tasks against a MariaDB table and a PostgreSQL table that tables() rebuilds
 * once for the class. Each task goes through AgentTestSupport: dataSource, module and the
 * credential builders shape the input, and run executes it. The checks cover the JSON batch
 * responses, the CSV text, the rows uploaded to SERVER and the failure codes. Tests that change
 * the shared agent config Properties remove their keys in finally, so later tests run with the
 * defaults.
 */
package com.zoho.agent.datasource.sql;

import static com.zoho.agent.AgentTestSupport.SERVER;
import static com.zoho.agent.AgentTestSupport.dataSource;
import static com.zoho.agent.AgentTestSupport.mariadb;
import static com.zoho.agent.AgentTestSupport.mariadbCredential;
import static com.zoho.agent.AgentTestSupport.module;
import static com.zoho.agent.AgentTestSupport.postgres;
import static com.zoho.agent.AgentTestSupport.postgresCredential;
import static com.zoho.agent.AgentTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetDatabasesTask;
import com.zoho.agent.datasource.sql.task.GetMetaForLiveConnectTask;
import com.zoho.agent.datasource.sql.task.GetResultForQueryTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLTasksTest {

    @BeforeAll
    static void tables() throws Exception {
        // The rows include a value with a comma ('West, North') and a NULL region; the CSV, upload
        // and query tests check how each is quoted or left empty.
        mariadb("DROP TABLE IF EXISTS agent_sales",
                "CREATE TABLE agent_sales (id INT PRIMARY KEY, region VARCHAR(20), amount DECIMAL(8,2), sold_on DATETIME)",
                "INSERT INTO agent_sales VALUES (1,'East',10.50,'2024-01-02 10:00:00'),(2,'West, North',20.00,'2024-01-03 11:30:00'),(3,NULL,5.25,'2024-02-01 09:15:00')");
        // Dropping and recreating both tables lets the class rerun on databases left from an
        // earlier run; the PostgreSQL table lands in the public schema.
        postgres("DROP TABLE IF EXISTS agent_stock",
                "CREATE TABLE agent_stock (sku TEXT PRIMARY KEY, qty INT)",
                "INSERT INTO agent_stock VALUES ('A-1',4),('B-2',7),('C-3',0)");
    }

    /**
     * Asserting SUCCESS first, with the response text as the message, makes a failed task fail
     * here with its details rather than at the cast with a ClassCastException.
     */
    private static String batchText(AgentTaskResponse response) {
        assertEquals(AgentTaskResponse.Status.SUCCESS, response.getStatus(), response.toString());
        return ((AgentBatchTaskResponse) response).getResponseArray().toString();
    }

    @Test
    void listsTables() throws Exception {
        // MariaDB tables are reported with their catalog, while the PostgreSQL check below expects
        // the schema name instead.
        String maria = batchText(run(new GetTablesTask(1, dataSource(mariadbCredential("security"), "Sales"))));
        assertTrue(maria.contains("\"TBL_NAME\":\"agent_sales\""), maria);
        assertTrue(maria.contains("\"CATALOG\":\"security\""), maria);

        String pg = batchText(run(new GetTablesTask(1, dataSource(postgresCredential(), "Stock"))));
        assertTrue(pg.contains("\"TBL_NAME\":\"agent_stock\"") && pg.contains("\"SCH_NAME\":\"public\""), pg);
    }

    @Test
    void listsDatabases() throws Exception {
        String maria = batchText(run(new GetDatabasesTask(1, dataSource(mariadbCredential("security"), "Sales"))));
        assertTrue(maria.contains("\"TABLE_CAT\":[") && maria.contains("\"security\""), maria);
        String pg = batchText(run(new GetDatabasesTask(1, dataSource(postgresCredential(), "Stock"))));
        assertTrue(pg.contains("\"postgres\""), pg);
        // A credential built with "wrong" yields a FailureTaskResponse with code 18001; the cast
        // relies on the failure type.
        AgentTaskResponse wrong = run(new GetDatabasesTask(1, dataSource(mariadbCredential("wrong"), "Sales")));
        assertEquals("18001", ((FailureTaskResponse) wrong).getErrorCode());
    }

    @Test
    void tableListInBatchesAndCappedByTheSettings() throws Exception {
        // The two extra tables make sure the catalog holds at least three tables, so batches of
        // two must split into more than one batch.
        mariadb("CREATE TABLE IF NOT EXISTS agent_extra1 (id INT)", "CREATE TABLE IF NOT EXISTS agent_extra2 (id INT)");
        Properties config = ServerAgentConstants.getAgentConfig();
        try {
            // With two tables per batch, every batch holds two tables under the key "security",
            // except that the last may hold one. For example, three tables give batches of 2 and
            // 1.
            config.setProperty("TABLE_LIMIT_PER_BATCH", "2");
            JSONArray batches = ((AgentBatchTaskResponse) run(new GetTablesTask(1, dataSource(mariadbCredential("security"), "Sales")))).getResponseArray();
            int tables = 0;
            for (int i = 0; i < batches.length(); i++) {
                int size = batches.getJSONObject(i).getJSONArray("security").length();
                assertTrue(size == 2 || (i == batches.length() - 1 && size == 1), batches.toString());
                tables += size;
            }
            assertTrue(tables >= 3);

            // Capping the list at three tables while batches stay at two gives exactly two
            // batches, 2 + 1, whatever number of tables the catalog holds beyond three.
            config.setProperty("RESTRICTTABLELIST", "true");
            config.setProperty("TABLELISTCOUNT", "3");
            batches = ((AgentBatchTaskResponse) run(new GetTablesTask(1, dataSource(mariadbCredential("security"), "Sales")))).getResponseArray();
            assertEquals(2, batches.length());
            assertEquals(1, batches.getJSONObject(1).getJSONArray("security").length());
        } finally {
            config.remove("TABLE_LIMIT_PER_BATCH");
            config.remove("RESTRICTTABLELIST");
            config.remove("TABLELISTCOUNT");
        }
    }

    @Test
    void sampleAsCsv() throws Exception {
        // The module's last argument is null for the MariaDB table and "public" for the PostgreSQL
        // one below.
        JSONArray batch = ((AgentBatchTaskResponse) run(new GetSampleCSVTask(1, dataSource(mariadbCredential("security"), "Sales", module(1, "agent_sales", "Sales", null))))).getResponseArray();
        JSONObject sample = batch.getJSONObject(0);
        assertEquals("Sales", sample.getString("REPORTSTABLENAME"));
        // Every header and value is double-quoted, so the comma in 'West, North' stays inside one
        // field, and 10.50 keeps its trailing zero. Only two of each table's three rows appear in
        // the sample.
        assertEquals("\"id\",\"region\",\"amount\",\"sold_on\"\n\"1\",\"East\",\"10.50\",\"2024-01-02 10:00:00\"\n\"2\",\"West, North\",\"20.00\",\"2024-01-03 11:30:00\"\n", sample.getString("FILESTRING"));

        JSONObject pg = ((AgentBatchTaskResponse) run(new GetSampleCSVTask(1, dataSource(postgresCredential(), "Stock", module(2, "agent_stock", "Stock", "public"))))).getResponseArray().getJSONObject(0);
        assertEquals("\"sku\",\"qty\"\n\"A-1\",\"4\"\n\"B-2\",\"7\"\n", pg.getString("FILESTRING"));
    }

    @Test
    void queryAndUpload() throws Exception {
        // The second module names a table that does not exist, to show that its failure is
        // reported per module.
        AgentTaskResponse response = run(new ExecuteQueryAndUploadCSVTask(1, dataSource(mariadbCredential("security"), "Sales",
                module(5, "agent_sales", "Sales", null), module(6, "agent_missing", "Missing", null))));
        assertEquals(AgentTaskResponse.Status.SUCCESS, response.getStatus(), response.toString());
        JSONArray result = response.getResponse().getJSONArray("RESULT");
        assertEquals(7, result.getJSONObject(0).getInt("STATUS"));
        // a failing module is reported with its reason and does not stop the others
        assertEquals(2, result.getJSONObject(1).getInt("STATUS"));
        assertEquals("zrpt.databasedataerr.query.executeerror", result.getJSONObject(1).getString("REASON"));

        // The uploaded table holds the header plus all three rows, 4 in total, unlike the two-row
        // sample.
        List<List<String>> rows = SERVER.getTable("owner@example.com", "Sales", "Sales");
        assertEquals(Arrays.asList("id", "region", "amount", "sold_on"), rows.get(0));
        assertEquals(4, rows.size());
        // The NULL region arrives as an empty string here, while the live query result below keeps
        // it as JSON null.
        assertEquals(Arrays.asList("3", "", "5.25", "2024-02-01 09:15:00"), rows.get(3));

        run(new ExecuteQueryAndUploadCSVTask(1, dataSource(postgresCredential(), "Stock", module(7, "agent_stock", "Stock", "public"))));
        assertEquals(Arrays.asList("C-3", "0"), SERVER.getTable("owner@example.com", "Stock", "Stock").get(3));
    }

    @Test
    void liveConnectQueryAndMetadata() throws Exception {
        // A QUERY module carries its SQL under QUERYTOEXECUTE. The result gives column names and
        // rows of string values, and NULL stays null.
        DBModule query = new DBModule(DBModule.ModuleType.QUERY, new JSONObject().put("QUERYTOEXECUTE", "SELECT region, amount FROM agent_sales WHERE id > 1 ORDER BY id"));
        JSONObject result = ((AgentBatchTaskResponse) run(new GetResultForQueryTask(1, dataSource(mariadbCredential("security"), "Sales", query))))
                .getResponseArray().getJSONObject(0).getJSONObject("QUERYRESULT");
        assertEquals("[\"region\",\"amount\"]", result.getJSONArray("COLUMNS").toString());
        assertEquals("[[\"West, North\",\"20.00\"],[null,\"5.25\"]]", result.getJSONArray("ROWS").toString());

        // FETCHTYPE COLUMN asks for column metadata, and the pattern "%" matches every column name
        // of agent_stock in the public schema.
        DBModule meta = new DBModule(DBModule.ModuleType.TABLE, new JSONObject().put("METATOBEFETCHED",
                new JSONObject().put("FETCHTYPE", "COLUMN").put("SCHEMAPATTERN", "public").put("TABLENAMEPATTERN", "agent_stock").put("COLUMNNAMEPATTERN", "%")));
        JSONObject columns = ((AgentBatchTaskResponse) run(new GetMetaForLiveConnectTask(1, dataSource(postgresCredential(), "Stock", meta))))
                .getResponseArray().getJSONObject(0).getJSONObject("METARESULT");
        // The COLUMN_NAME position is looked up in COLUMNS rather than fixed, so the checks hold
        // whatever order the metadata columns come in.
        int name = columns.getJSONArray("COLUMNS").toList().indexOf("COLUMN_NAME");
        JSONArray rows = columns.getJSONArray("ROWS");
        assertEquals(2, rows.length());
        assertEquals("sku", rows.getJSONArray(0).getString(name));
        assertEquals("qty", rows.getJSONArray(1).getString(name));
    }

    @Test
    void liveConnectMetadataClosesItsConnection() throws Exception {
        SQLCredential cred = postgresCredential();
        // The ApplicationName parameter tags the task's PostgreSQL sessions so that
        // pg_stat_activity can count them below.
        cred.setJDBCUrl("jdbc:postgresql://127.0.0.1:5432/postgres?ApplicationName=agent-live-meta");
        DBModule meta = new DBModule(DBModule.ModuleType.TABLE, new JSONObject().put("METATOBEFETCHED",
                new JSONObject().put("FETCHTYPE", "TABLE").put("SCHEMAPATTERN", "public").put("TABLENAMEPATTERN", "agent_stock")));
        batchText(run(new GetMetaForLiveConnectTask(1, dataSource(cred, "Stock", meta))));
        int open = -1;
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres")) {
            // Polls up to 20 times, 100 ms apart, until no session with that name is left, which
            // allows for a closed session lingering briefly. open starts at -1 so the loop always
            // runs, and a count that never reaches 0 fails the assert.
            for (int i = 0; i < 20 && open != 0; i++, Thread.sleep(100)) {
                try (ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE application_name = 'agent-live-meta'")) {
                    rs.next();
                    open = rs.getInt(1);
                }
            }
        }
        assertEquals(0, open);
    }

    @Test
    void wrongPasswordFails() throws Exception {
        // GetTablesTask reports a wrong credential with the same FAILURE status and code 18001 as
        // GetDatabasesTask does.
        AgentTaskResponse response = run(new GetTablesTask(1, dataSource(mariadbCredential("wrong"), "Sales")));
        assertEquals(AgentTaskResponse.Status.FAILURE, response.getStatus());
        assertEquals("18001", ((FailureTaskResponse) response).getErrorCode());
    }
}

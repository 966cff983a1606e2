/*
 * Starts an in-memory MongoDB server with two orders in shop.orders and runs the agent's MongoDB
 * tasks against it. The tasks list collections, derive the flat tables of a collection, sample one
 * table and upload to the ReportingServer. A final test points at a closed port and expects a
 * failure response.
 */
package com.zoho.agent.nosql.mongodb;

import static com.zoho.agent.AgentTestSupport.SERVER;
import static com.zoho.agent.AgentTestSupport.run;
import static com.zoho.agent.AgentTestSupport.zrCredential;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.nosql.mongodb.task.FetchMongoDataAndUploadCSVTask;
import com.zoho.agent.nosql.mongodb.task.GetCollectionTask;
import com.zoho.agent.nosql.mongodb.task.GetSampleCSVForMultipleCollectionTask;
import com.zoho.agent.nosql.mongodb.task.GetTablesListForCollectionTask;
import com.zoho.agent.task.AgentBatchTaskResponse;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MongoTasksTest {

    static MongoServer mongo;
    static String connStr;

    @BeforeAll
    static void documents() {
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 binds a free port, and connStr is built from the port actually bound.
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        connStr = "mongodb://127.0.0.1:" + address.getPort();
        try (MongoClient client = new MongoClient("127.0.0.1", address.getPort())) {
            // The first order has a nested customer and two items. The second lacks customer.city
            // and has one item, so flattening meets both a missing field and a varying number of
            // array entries.
            client.getDatabase("shop").getCollection("orders").insertMany(Arrays.asList(
                    Document.parse("{_id: 1, customer: {name: 'Ann', city: 'Pune'}, items: [{sku: 'A', qty: 2}, {sku: 'B', qty: 1}], total: 30}"),
                    Document.parse("{_id: 2, customer: {name: 'Bo'}, items: [{sku: 'C', qty: 5}], total: 5}")));
        }
    }

    @AfterAll
    static void stop() {
        mongo.shutdownNow();
    }

    private static DBDataSource source(String url, String table) throws Exception {
        SQLCredential cred = new SQLCredential();
        cred.getMap().put("NAME", "MongoDB");
        cred.setConnStr(url);
        cred.setDbName("shop");
        cred.setSourceTableName("orders");
        cred.setDocFetchSize(10L);
        cred.setProcessDocSize(100L);
        // The table argument serves as both the cloud source and reports table name, while
        // SOURCETABLENAME stays the collection orders.
        JSONObject params = new JSONObject().put("OBJID", 9).put("CLOUDSOURCETABLENAME", table).put("SOURCETABLENAME", "orders")
                .put("REPORTSTABLENAME", table).put("ONIMPERROR", "2").put("DATEFORMAT", "yyyy-MM-dd").put("SCHEDULEIMPORTTYPE", "TRUNCATEADD");
        DBDataSource ds = new DBDataSource(31L, cred, zrCredential("Shop"));
        ds.setDbModules(Collections.singletonList(new DBModule(DBModule.ModuleType.JSONTABLE, params)));
        return ds;
    }

    @Test
    void collectionsAndTheirTables() throws Exception {
        String collections = ((AgentBatchTaskResponse) run(new GetCollectionTask(1, source(connStr, "orders")))).getResponseArray().toString();
        // contains checks only that shop lists the orders collection, not the whole array.
        assertTrue(collections.contains("\"shop\":[{\"TBL_NAME\":\"orders\"}]"), collections);

        JSONObject tables = ((AgentBatchTaskResponse) run(new GetTablesListForCollectionTask(1, source(connStr, "orders")))).getResponseArray().getJSONObject(0);
        assertEquals("orders", tables.getString("PARENT_TABLE"));
        // Nested object fields become dot-separated columns of the orders table.
        assertEquals("[\"_id\",\"customer.name\",\"customer.city\",\"total\"]", tables.getJSONObject("METADATA").getJSONArray("orders").toString());
        // The items array becomes its own table, orders.items, linked back by the column
        // orders._id.
        assertEquals("[\"orders._id\",\"sku\",\"qty\"]", tables.getJSONObject("METADATA").getJSONArray("orders.items").toString());
    }

    @Test
    void sampleAndUploadOfNestedTable() throws Exception {
        JSONObject sample = ((AgentBatchTaskResponse) run(new GetSampleCSVForMultipleCollectionTask(1, source(connStr, "orders.items")))).getResponseArray().getJSONObject(0);
        // Each item is one row, two for order 1 and one for order 2, and every value is quoted as
        // text.
        assertEquals("\"orders._id\",\"sku\",\"qty\"\n\"1\",\"A\",\"2\"\n\"1\",\"B\",\"1\"\n\"2\",\"C\",\"5\"", sample.getString("FILESTRING"));

        AgentTaskResponse upload = run(new FetchMongoDataAndUploadCSVTask(1, source(connStr, "orders")));
        // The response text is the assertion message, so a failure shows what the task returned.
        assertEquals(7, upload.getResponse().getJSONArray("RESULT").getJSONObject(0).getInt("STATUS"), upload.toString());
        List<List<String>> rows = SERVER.getTable("owner@example.com", "Shop", "orders");
        // Row 0 holds the header, so row 2 is the second order, whose missing city is stored as an
        // empty string.
        assertEquals(Arrays.asList("2", "Bo", "", "5"), rows.get(2));
    }

    @Test
    void unreachableServer() throws Exception {
        // serverSelectionTimeoutMS=500 makes the client give up on port 1 after half a second, and
        // the task reports that as a FailureTaskResponse with code 7312.
        AgentTaskResponse response = run(new GetCollectionTask(1, source("mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=500", "orders")));
        assertTrue(response instanceof FailureTaskResponse, response.toString());
        assertEquals("7312", ((FailureTaskResponse) response).getErrorCode());
    }
}

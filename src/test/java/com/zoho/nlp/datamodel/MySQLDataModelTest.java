/*
 * Checks how a relational schema becomes the in-memory data model. The first test connects through
 * SetupRAZAQL and reads the model back through DataModelHandler, checking clusters, column types
 * and properties, the stored relation and reachability in the graph. The second test reads the
 * same schema directly through MySQLToRAZDataModel. The rest build DBGraphRelation objects by hand
 * to check join text, plus a round trip of meta type names. The two schema tests need a reachable
 * database server holding the nlp_dm_test schema.
 */
package com.zoho.nlp.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.datamodel.graph.DBGraphRelation;
import com.zoho.nlp.datamodel.graph.DBRelMetaData;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPDataBase;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.datamodel.RAZMetaDictUtil;
import com.zoho.nlp.raz.demo.SQLRAZDemo;
import com.zoho.nlp.raz.remotedb.DBType;
import com.zoho.nlp.raz.remotedb.MySQLToRAZDataModel;
import com.zoho.nlp.raz.remotedb.RemoteDBInterface;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.io.File;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The RAZ data model read from the MariaDB schema nlp_dm_test (.ci/setup/30-nlp-dm.sh) by
 * MySQLRAZDMMeta, set up the way SetupRAZAQL does, and sealed by DataModelHandler: tables grouped
 * into clusters by their foreign keys, columns typed from the SQL types, the join kept as a
 * relation and in the graph.
 */
class MySQLDataModelTest {

    /**
     * The URL names no schema; the first test picks it through getDBID and the second through the
     * constructor argument.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306";

    @Test
    void buildsDataModelFromSchema() throws Exception {
        // set up the way the SQL demos are: their base dir, the local database, SetupRAZAQL.init
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        // The base path is set only if nothing set it before, so a run where another test already
        // configured the shared NLPResource keeps that value; the path resolves against the
        // working directory.
        if (nlpResource.getBasePath() == null) {
            nlpResource.setBasePath(new File("conf/raz/sql").getCanonicalPath());
        }
        assertTrue(SetupRAZAQL.init(URL, "security", "security"));
        // The data model calls need the thread-local state, and the finally block closes it even
        // when an assertion fails, so that state doesn't leak into later work on this thread.
        NLPThreadLocal.init();
        try {
            Long dbID = SQLRAZDemo.getDBID("nlp_dm_test");

            NLPDataBase db = (NLPDataBase) DataModelHandler.getNLPDatabase(dbID, null);
            // Orders and Customers share one cluster through their foreign key, and Notes sits in
            // the other, which gives two.
            assertEquals(2, db.getAllClusters().size());

            // getTblDBNameVSTblID maps a table's database name to an IDHolder carrying its cluster
            // and table IDs; the lookup uses the exact name, capitals included.
            IDHolder orders = db.getTblDBNameVSTblID().getVal("Orders");
            IDHolder customers = db.getTblDBNameVSTblID().getVal("Customers");
            assertNotNull(orders);
            assertEquals(orders.getClusterID(), customers.getClusterID());
            assertTrue(db.getTblDBNameVSTblID().getVal("Notes").getClusterID() != orders.getClusterID());

            NLPCluster cluster = db.getCluster(orders.getClusterID());
            NLPTable ordersTable = cluster.getTable(orders.getTableID());
            // Collectors.toMap throws on a duplicate key, so this line also requires each column
            // name to appear only once in Orders.
            Map<String, ColumnType> types = ordersTable.getAllColumnDetails().values().stream()
                    .collect(Collectors.toMap(c -> c.getColumnName(), c -> c.getColumnType()));
            assertEquals(ColumnType.NUMBER, types.get("id"));
            assertEquals(ColumnType.DECIMAL_NUMBER, types.get("amount"));
            assertEquals(ColumnType.DATE, types.get("ordered_on"));
            assertEquals(ColumnProperty.PRIMARY, ordersTable.getAllColumnDetails().values().stream()
                    .filter(c -> c.getColumnName().equals("id")).findFirst().get().getColumnProperty());
            // the foreign key column refers to the Customers
            assertEquals(ColumnProperty.LOOKUP, ordersTable.getAllColumnDetails().values().stream()
                    .filter(c -> c.getColumnName().equals("customer_id")).findFirst().get().getColumnProperty());

            // The foreign key yields a single relation; the collection is only iterable, so the
            // element is taken with iterator().next().
            assertEquals(1, cluster.getRelMetaData().size());
            DBRelMetaData rel = cluster.getRelMetaData().iterator().next();
            assertEquals("Orders", rel.getParentTblName());
            assertEquals("Customers", rel.getChildTblName());
            // getJoinData returns token arrays, one per condition; joining the first one with
            // spaces gives the condition as stored.
            assertEquals("id = customer_id", String.join(" ", rel.getJoinData().get(0)));

            // the join in the graph: Customers reaches Orders over that one relation
            Object[] reach = db.getDBGraphModel().getDerivedInfo(customers).get(orders);
            assertEquals(1, reach[0]);
        } finally {
            NLPThreadLocal.close();
        }
    }

    @Test
    void remoteModelMarksTheForeignKeyColumnLookup() throws Exception {
        // The anonymous interface supplies only connection details and the MYSQL type; the model
        // reads the schema itself, without SetupRAZAQL or a thread-local.
        MySQLToRAZDataModel model = new MySQLToRAZDataModel(new RemoteDBInterface() {
            public String getDBUrl() { return URL; }
            public String getDBUserName() { return "security"; }
            public String getPassword() { return "security"; }
            public DBType getDBType() { return DBType.MYSQL; }
        }, "nlp_dm_test", 6801L);
        NLPTable orders = null;
        // The same ID goes to the constructor and to every lookup. If no table named Orders is
        // found, orders stays null and the check below fails with a NullPointerException instead
        // of an assertion message.
        for (Long clusterID : model.getNLPClusterIDs(6801L)) {
            for (NLPTable table : model.getNLPTables(6801L, clusterID)) {
                if (table.getTableName().equals("Orders")) {
                    orders = table;
                }
            }
        }
        assertEquals(ColumnProperty.LOOKUP, orders.getAllColumnDetails().values().stream()
                .filter(c -> c.getColumnName().equals("customer_id")).findFirst().get().getColumnProperty());
        // customer_id is the only foreign key in Orders, so it is the only lookup column.
        assertEquals(1, orders.getLookupColumns().size());
    }

    @Test
    void mergedRelationJoinsOnBothConditions() throws Exception {
        // The second constructor argument, 1 for Orders and 2 for Customers, is the table ID that
        // getDBExpJoinData compares against below.
        IDHolder orders = new IDHolder(0L, 1L, null), customers = new IDHolder(0L, 2L, null);
        DBGraphRelation rel1 = new DBGraphRelation(new DBRelMetaData(orders, "Orders", customers, "Customers", null, "id", null, "customer_id"), 1L);
        DBGraphRelation rel2 = new DBGraphRelation(new DBRelMetaData(orders, "Orders", customers, "Customers", null, "id", null, "agent_id"), 2L);
        // Merging two relations between the same pair keeps both conditions, joined with AND in
        // the order the relations were given; each condition puts the child alias TC_2 on the left
        // and the parent alias TC_1 on the right.
        assertEquals("TC_2.customer_id=TC_1.id AND TC_2.agent_id=TC_1.id",
                DBGraphRelation.getMergedRel(rel1, rel2, null).getJoinCondition(null, "Orders", "TC_1", "Customers", "TC_2"));
    }

    @Test
    void joinDataAskedForItsOwnChildTableStaysAsStored() throws Exception {
        IDHolder orders = new IDHolder(0L, 1L, null), customers = new IDHolder(0L, 2L, null);
        DBGraphRelation rel = new DBGraphRelation(new DBRelMetaData(orders, "Orders", customers, "Customers", null, "id", null, "customer_id"), 1L);
        // Asking with the child's ID 2 puts the Customers side first, and asking with the parent's
        // ID 1 puts the Orders side first; both sides are qualified with their table names.
        assertEquals("Customers.customer_id = Orders.id", String.join(" ", rel.getDBExpJoinData(null, 2L).get(0)));
        assertEquals("Orders.id = Customers.customer_id", String.join(" ", rel.getDBExpJoinData(null, 1L).get(0)));
    }

    @Test
    void metaTypeNamesAndCodesMapBothWays() {
        // getMetaType is overloaded: a name gives a code, and the code gives the name back, so the
        // round trip returns the input.
        assertEquals("dimension", RAZMetaDictUtil.getMetaType(RAZMetaDictUtil.getMetaType("dimension")));
    }
}

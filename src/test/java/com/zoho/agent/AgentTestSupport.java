/*
 * Builds, once per JVM in a static initializer, a temporary agent home whose
 * conf/serveragent.config points the agent at a local ReportingServer. It then sets the system
 * properties and loads the agent settings. Tests use the helpers to run SQL on local MariaDB and
 * PostgreSQL and to build credentials, modules and data sources. They also run each agent task
 * after passing it through its serialized text form.
 */
package com.zoho.agent;

import com.adventnet.zoho.client.report.server.ReportingServer;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One agent home (eum.home) and one reporting server stand-in for all agent tests of a JVM; the
 * agent's settings point at the stand-in.
 */
public final class AgentTestSupport {

    public static final File HOME;
    public static final ReportingServer SERVER;

    static {
        try {
            HOME = Files.createTempDirectory("agent-home").toFile();
            // Port 0 lets the server take a free port, which getPort reads back for the PORT line
            // below.
            SERVER = ReportingServer.start(0, new File(HOME, "server"));
            File conf = new File(HOME, "conf");
            conf.mkdirs();
            // The file and eum.home are both in place before getAgentConfig reads the settings.
            Files.writeString(new File(conf, "serveragent.config").toPath(), String.join("\n",
                    "PROTOCOL=http", "HOST=127.0.0.1", "PORT=" + SERVER.getPort(), "MONAGENTID=ZOHOREPORTS", "AGENTUID=ZOHOREPORTS",
                    "CUSTOMERID=test-token", "CONNECTIONTIMEOUT=30000", "BATCHSIZE=2", "STATUSUPDATETIME=500", "ENVIRONMENT=LOCAL"));
            System.setProperty("eum.home", HOME.getPath());
            // the stand-in message server speaks plain WebSocket
            System.setProperty("wms.nioclient.plain", "true");
            // the agent's settings are read at its start, as ZRAgentCommunicationService does
            ServerAgentConstants.getAgentConfig();
        } catch (Exception e) {
            // A failure here leaves the class unusable, and later uses in the same JVM get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The class holds only static members, so no instances are made.
     */
    private AgentTestSupport() {
    }

    public static void mariadb(String... sql) throws Exception {
        run("jdbc:mariadb://127.0.0.1:3306/security", "security", "security", sql);
    }

    public static void postgres(String... sql) throws Exception {
        run("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres", sql);
    }

    /**
     * One connection and one statement run all statements in order. The first failing statement
     * throws and skips the rest, and both resources are closed either way.
     */
    private static void run(String url, String user, String password, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            for (String q : sql) {
                s.execute(q);
            }
        }
    }

    /**
     * Only the password varies; the URL, user, database and fetch size are fixed to the local
     * MariaDB security database.
     */
    public static SQLCredential mariadbCredential(String password) {
        SQLCredential cred = new SQLCredential();
        cred.getMap().put("NAME", "MariaDB");
        cred.setDbtype("MariaDB");
        cred.setDriverClassName("org.mariadb.jdbc.Driver");
        cred.setJDBCUrl("jdbc:mariadb://127.0.0.1:3306/security");
        cred.setUserName("security");
        cred.setPassword(password);
        cred.setDbName("security");
        cred.setMinFetchSize(100);
        cred.setDbtypeJson(new JSONObject().put("SCHEMA_REQUIRED", "false").put("TABLE_TYPE", "TABLE").put("AGENT_SEND_DBNAME_AS_CATALOG", "true"));
        // MariaDB quotes identifiers with backticks, and <TABLENAME> stays a placeholder in the
        // query text.
        cred.setSelectQuery("SELECT * FROM `<TABLENAME>`");
        cred.setSampleQuery("SELECT * FROM `<TABLENAME>` LIMIT 2");
        return cred;
    }

    public static SQLCredential postgresCredential() {
        SQLCredential cred = new SQLCredential();
        cred.getMap().put("NAME", "PostgreSQL");
        cred.setDbtype("PostgreSQL");
        cred.setDriverClassName("org.postgresql.Driver");
        cred.setJDBCUrl("jdbc:postgresql://127.0.0.1:5432/postgres");
        cred.setUserName("postgres");
        cred.setPassword("postgres");
        cred.setDbName("postgres");
        cred.setMinFetchSize(100);
        // Unlike the MariaDB credential, this one sets SCHEMA_REQUIRED to true and adds the
        // schema-qualified query variants with <SCHEMANAME>.
        cred.setDbtypeJson(new JSONObject().put("SCHEMA_REQUIRED", "true").put("TABLE_TYPE", "TABLE"));
        cred.setSelectQuery("SELECT * FROM \"<TABLENAME>\"");
        cred.setSelectQueryWithSchema("SELECT * FROM \"<SCHEMANAME>\".\"<TABLENAME>\"");
        cred.setSampleQuery("SELECT * FROM \"<TABLENAME>\" LIMIT 2");
        cred.setSampleQueryWithSchema("SELECT * FROM \"<SCHEMANAME>\".\"<TABLENAME>\" LIMIT 2");
        return cred;
    }

    /**
     * The database name is the only input; the credential type and owner are fixed.
     */
    public static ZRCredential zrCredential(String database) {
        Map<String, String> map = new HashMap<>();
        map.put("ds_Cred_Type", "ReportCredential");
        map.put("DB_OWNER_EMAIL_ID", "owner@example.com");
        map.put("DB_NAME", database);
        return new ZRCredential(map);
    }

    public static DBModule module(long objId, String table, String reportsTable, String schema) throws Exception {
        JSONObject params = new JSONObject().put("OBJID", objId).put("CLOUDSOURCETABLENAME", table).put("REPORTSTABLENAME", reportsTable)
                .put("ONIMPERROR", "1").put("DATEFORMAT", "yyyy-MM-dd HH:mm:ss").put("SCHEDULEIMPORTTYPE", "TRUNCATEADD");
        // The schema is added only when given, so null leaves CLOUDSOURCESCHEMANAME out of the
        // parameters.
        if (schema != null) {
            params.put("CLOUDSOURCESCHEMANAME", schema);
        }
        return new DBModule(DBModule.ModuleType.TABLE, params);
    }

    public static DBDataSource dataSource(SQLCredential cred, String reportsDb, DBModule... modules) throws Exception {
        // The data source id is fixed at 11, and the reports database gets its credential from
        // zrCredential.
        DBDataSource ds = new DBDataSource(11L, cred, zrCredential(reportsDb));
        ds.setDbModules(Arrays.asList(modules));
        return ds;
    }

    /**
     * Sends the task the way the server does: as serialized text, rebuilt by AgentTaskFactory.
     */
    public static AgentTaskResponse run(AgentTask task) throws Exception {
        // The task is rebuilt from the text of its message, so a task that does not survive
        // serialization fails here.
        AgentTaskMessage message = AgentTaskMessage.deserializeTaskMessage(task.getTaskMessage().toString());
        return AgentTaskFactory.getAgentTask(message).executeTask();
    }
}

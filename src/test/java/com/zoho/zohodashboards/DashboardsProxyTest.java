/*
 * Tests the dashboards proxy in two ways. The first test starts an embedded Tomcat with the sample
 * server's web application. It fills the reporting server that the application hosts by importing
 * a CSV through ReportClient, then calls proxy paths under /zd/ and checks the statuses and JSON
 * bodies before resetting JVM-wide state. The second test passes a one-tab dashboard JSON straight
 * to ResponseOptimizer.parseSingledashboard. Both HTTP helpers read the body from the error stream
 * for any non-200 status.
 */
package com.zoho.zohodashboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.server.ReportingServer;
import com.adventnet.zoho.client.report.server.ReportingServerServlet;
import com.zoho.servicelauncher.SampleServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.file.ConfigFileLoader;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy in the sample server's web application (its web.xml and conf/app.properties), hosted
 * by Tomcat, in front of the reporting server stand-in.
 */
class DashboardsProxyTest {

    /**
     * JUnit gives each test a new empty directory, which holds the sample server's home and the
     * reporting data.
     */
    @TempDir
    Path dir;

    /**
     * HttpURLConnection throws on getInputStream for 4xx and 5xx responses, so any status other
     * than 200 is read from the error stream.
     */
    private static JSONObject get(String url, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Zoho-oauthtoken test-token");
        assertEquals(status, connection.getResponseCode());
        return new JSONObject(new String((status == 200 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Joins the status and body into one string, such as "404 {...}", so that two responses can be
     * compared with a single assertEquals; a null authorization sends no Authorization header.
     */
    private static String send(String method, String url, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (method.equals("PUT")) {
            // A PUT needs an output stream, and closing it at once sends an empty body before the
            // response is read.
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int status = connection.getResponseCode();
        return status + " " + new String((status == 200 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void workspacesAndViewsThroughTheProxy() throws Exception {
        SampleServer server = new SampleServer(dir);
        // Both properties are set before tomcat.start so they are in place when the web
        // application starts; port 0 asks for any free port, which is read back through getPort.
        System.setProperty("reportingserver.port", "0");
        System.setProperty("reportingserver.dir", dir.resolve("data").toString());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(server.home.getPath());
        tomcat.setPort(0);
        // Calling getConnector creates the default connector, and without it the embedded Tomcat
        // would not listen at all.
        tomcat.getConnector();
        // Only the application's own web.xml declares servlets, so no default servlets can catch
        // /zd/ paths.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context app = tomcat.addWebapp("", server.file("webapps/ROOT").getPath());
        tomcat.start();
        try {
            // The ReportingServer servlet is looked up by its web.xml name, and its running server
            // tells the test which port was actually bound.
            ReportingServer reports = ((ReportingServerServlet) ((Wrapper) app.findChild("ReportingServer")).getServlet()).getServer();
            ReportClient client = new ReportClient(null, null, null);
            client.setReportServerURL("http://127.0.0.1:" + reports.getPort());
            File csv = dir.resolve("customers.csv").toFile();
            Files.writeString(csv.toPath(), "name,city\nZoë,Åsa\n");
            // Creates the table and loads one row into workspace Shop, view Customers, in batches
            // of at most 10 rows.
            client.importDataInBatches(client.getURI("owner@example.com", "Shop", "Customers"), "TRUNCATEADD", csv,
                    Collections.singletonMap("ZOHO_CREATE_TABLE", "true"), 10, "Customers", null);

            String zd = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/zd/";
            JSONObject workspace = get(zd + "workspace", 200).getJSONObject("data").getJSONArray("workspaces").getJSONObject(0);
            assertEquals("Shop", workspace.getString("workspaceName"));
            assertEquals("Customers", workspace.getJSONArray("views").getJSONObject(0).getString("viewName"));
            JSONObject view = get(zd + "workspace/1/view/1", 200).getJSONObject("data").getJSONObject("views");
            assertEquals("[[\"Zoë\",\"Åsa\"]]", view.getJSONArray("rows").toString());
            get(zd + "workspace/2/view/1", 404);
            assertEquals("failure", get(zd + "nothing", 404).getString("status"));
            // a client without an Authorization header (a session cookie) is routed as one with it
            for (String method : new String[] {"DELETE", "PUT"}) {
                assertEquals(send(method, zd + "dashboards/1", "Zoho-oauthtoken test-token"), send(method, zd + "dashboards/1", null), method);
            }
            assertEquals("404 {\"status\":\"failure\",\"message \":\"Incorrect path\"}", send("PUT", zd + "nothing", "Zoho-oauthtoken test-token"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // the embedded Tomcat set these for the whole JVM; a later Tomcat of the same JVM reads its own
            for (String key : new String[] {"catalina.base", "catalina.home", "reportingserver.port", "reportingserver.dir"}) {
                System.clearProperty(key);
            }
            // Reflection sets ConfigFileLoader's static source field back to null, so the
            // configuration source this Tomcat installed is not left in place for a later one in
            // the same JVM.
            Field source = ConfigFileLoader.class.getDeclaredField("source");
            source.setAccessible(true);
            source.set(null, null);
        }
    }

    @Test
    void aDashboardWithOneTabKeepsItsReportsAndLayout() throws Exception {
        // tabbedDashboard is true, with one layout entry and one involvedViewsInfo tab holding
        // view 7.
        JSONObject dashboard = new JSONObject("{\"createdBy\":\"Me\",\"tabbedDashboard\":true,\"layoutJson\":[{\"rows\":2}],"
                + "\"involvedViewsInfo\":[{\"viewList\":[{\"viewId\":7}]}]}");
        JSONObject parsed = new ResponseOptimizer().parseSingledashboard(dashboard, "1.0.4");
        // The only tab's viewList becomes reportlist, and the one-element layoutJson array becomes
        // that element as an object.
        assertEquals("[{\"viewId\":7}]", parsed.getJSONArray("reportlist").toString());
        assertEquals(2, parsed.getJSONObject("layoutJson").getInt("rows"));
    }
}

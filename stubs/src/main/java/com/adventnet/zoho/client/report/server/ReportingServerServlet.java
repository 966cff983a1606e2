// Stand-in for the reporting server's own part of its web application, which hosts the dashboards
// proxy: at the application's start it loads the server's settings (<catalina.base>/conf/
// app.properties) into AppResources and starts the reporting server stand-in (ReportingServer on
// 127.0.0.1, port reportingserver.port, default 8090, data in reportingserver.dir); it answers the
// internal REST API that the proxy forwards to (/restapi/internal/v1/...) from what that stand-in
// keeps: a workspace is an owner's database, a view one of its tables. Ids are 1-based positions
// in the order the data arrived.
package com.adventnet.zoho.client.report.server;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportingServerServlet extends HttpServlet {

    private ReportingServer server;

    @Override
    public void init() throws ServletException {
        try {
            AppResources.load(new File(System.getProperty("catalina.base"), "conf/app.properties").getPath());
            server = ReportingServer.start(Integer.getInteger("reportingserver.port", 8090), new File(System.getProperty("reportingserver.dir", "target/reporting-server")));
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    public ReportingServer getServer() {
        return server;
    }

    @Override
    public void destroy() {
        try {
            server.stop();
        } catch (IOException e) {
            log("stopping the reporting server stand-in", e);
        }
    }

    /**
     * GET workspace: the workspaces with their views; GET workspace/&lt;id&gt;/view/&lt;id&gt;: the
     * view's columns and rows. Anything else is a 404 failure.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        Map<String, List<List<String>>> tables = server.getTables();
        List<String> views = new ArrayList<>(tables.keySet());
        List<String> workspaces = new ArrayList<>();
        views.forEach(view -> {
            if (!workspaces.contains(workspace(view))) {
                workspaces.add(workspace(view));
            }
        });
        String[] path = String.valueOf(req.getPathInfo()).split("/");
        JSONObject data = null;
        if (path.length == 2 && path[1].equals("workspace")) {
            JSONArray list = new JSONArray();
            for (String workspace : workspaces) {
                JSONArray viewList = new JSONArray();
                for (String view : views) {
                    if (workspace(view).equals(workspace)) {
                        viewList.put(new JSONObject().put("viewId", String.valueOf(views.indexOf(view) + 1)).put("viewName", name(view)));
                    }
                }
                list.put(new JSONObject().put("workspaceId", String.valueOf(workspaces.indexOf(workspace) + 1)).put("workspaceName", name(workspace))
                        .put("ownerEmail", workspace.substring(0, workspace.indexOf('/'))).put("views", viewList));
            }
            data = new JSONObject().put("workspaces", list);
        } else if (path.length == 5 && path[1].equals("workspace") && path[3].equals("view") && path[2].matches("[0-9]{1,9}") && path[4].matches("[0-9]{1,9}")) {
            int workspace = Integer.parseInt(path[2]) - 1;
            int view = Integer.parseInt(path[4]) - 1;
            if (workspace >= 0 && workspace < workspaces.size() && view >= 0 && view < views.size() && workspace(views.get(view)).equals(workspaces.get(workspace))) {
                List<List<String>> rows = tables.get(views.get(view));
                data = new JSONObject().put("views", new JSONObject().put("viewId", path[4]).put("viewName", name(views.get(view)))
                        .put("columns", rows.get(0)).put("rows", rows.subList(1, rows.size())));
            }
        }
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        if (data == null) {
            res.setStatus(404);
            res.getWriter().write(new JSONObject().put("status", "failure").put("message", "no such resource: " + req.getPathInfo()).toString());
        } else {
            res.getWriter().write(new JSONObject().put("status", "success").put("data", data).toString());
        }
    }

    /** owner/database of owner/database/table */
    private static String workspace(String view) {
        return view.substring(0, view.lastIndexOf('/'));
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

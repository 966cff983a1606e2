/*
 * Declares the authorization checks an integration handler must answer, plus static request
 * adapters that the servlet invokes by name. Each adapter parses the input_data request parameter
 * as JSON and reads zuid, dataprepZsoid and zsoid as longs. It passes these to the handler and
 * maps a true answer to status 200 and false to 403, writing no response body. A missing or
 * non-numeric key makes the JSON library throw, and that exception propagates to the caller.
 */
package com.zoho.dataprep.integ;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface DataPrepIntegInterface {

    /*
     * Check whether the ZUID can be allowed to operate the entity.
     * 
     * The entity name and id are taken from the request path, the remaining
     * parameters from the input_data JSON parameter.
     */
    public boolean isUserAuthorized(long zuid, String entityName, long entityId, long dataPrepZsoid, long zsoid);

    /**
     * Called by isportaluser when input_data has no action key.
     */
    public boolean isPortalUser(long zuid, long dataPrepZsoid, long zsoid);

    /**
     * Called when input_data carries an action key; the action value is passed on as its string
     * form.
     */
    public boolean isPortalUser(long zuid, long dataPrepZsoid, long zsoid, String action);

    public boolean isValidOrgAdmin(long zuid, long dataPrepZsoid, long zsoid);

    /**
     * Path info such as /orders/42/isauthorized splits into "", "orders", "42", "isauthorized", so
     * index 1 is the entity name and index 2 its id. A non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    static void isauthorized(HttpServletRequest req, HttpServletResponse resp, DataPrepIntegInterface handler) {
        String[] reqPath = req.getPathInfo().split("/");
        JSONObject input_data = new JSONObject(req.getParameter("input_data"));
        resp.setStatus(handler.isUserAuthorized(
                input_data.getLong("zuid"),
                reqPath[1],
                Long.parseLong(reqPath[2]),
                input_data.getLong("dataprepZsoid"),
                input_data.getLong("zsoid"))
                ? 200
                : 403);
    }

    static void isportaluser(HttpServletRequest req, HttpServletResponse resp, DataPrepIntegInterface handler) {
        req.getPathInfo().split("/");
        JSONObject input_data = new JSONObject(req.getParameter("input_data"));
        // Only the presence of the action key decides which overload runs, not its value.
        Boolean hasAction = input_data.has("action");
        if (hasAction) {
            resp.setStatus(handler.isPortalUser(
                    input_data.getLong("zuid"),
                    input_data.getLong("dataprepZsoid"),
                    input_data.getLong("zsoid"),
                    input_data.optString("action"))
                    ? 200
                    : 403);
        } else {
            resp.setStatus(handler.isPortalUser(
                    input_data.getLong("zuid"),
                    input_data.getLong("dataprepZsoid"),
                    input_data.getLong("zsoid"))
                    ? 200
                    : 403);
        }
    }

    /**
     * Follows the same pattern as isportaluser without an action: the handler's org admin answer
     * becomes 200 or 403.
     */
    static void validorgadmin(HttpServletRequest req, HttpServletResponse resp, DataPrepIntegInterface handler) {
        req.getPathInfo().split("/");
        JSONObject input_data = new JSONObject(req.getParameter("input_data"));
        resp.setStatus(handler.isValidOrgAdmin(
                input_data.getLong("zuid"),
                input_data.getLong("dataprepZsoid"),
                input_data.getLong("zsoid"))
                ? 200
                : 403);
    }
}

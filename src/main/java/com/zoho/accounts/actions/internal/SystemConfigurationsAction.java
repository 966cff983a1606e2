/*
 * Internal endpoints that write JSON describing stored platform data straight to the response.
 * getSystemConfigurations lists each configuration of the app named through setAppName, giving its
 * name, value and rovalue. getSecretkeys lists metadata for each secret key: label, algorithm,
 * length and validity period. getOAuthScopes dumps each scope together with its descriptions and
 * sub scopes, with sub scope ids rewritten. Each method returns nothing and writes its own output.
 */
package com.zoho.accounts.actions.internal;

import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigurationsAction extends ZohoActionSupport {

    private static final Logger LOGGER = Logger.getLogger(SystemConfigurationsAction.class.getName());
    private static final long serialVersionUID = 1L;
    /**
     * setAppName must set this before getSystemConfigurations runs; while it stays null, that
     * method answers with the No such Service error.
     */
    private String app_name = null;
    private static final String ERROR_STRING = "error";


    public void setAppName(String app_name) {
        this.app_name = app_name;
    }

    public void getSystemConfigurations() throws Exception {

        JSONArray array = new JSONArray();
        JSONObject responseJson = new JSONObject();
        // A missing or invalid app name falls through to the No such Service error at the end. So
        // does any exception while reading the configurations, because the catch only logs it.
        if (Util.isValidString(app_name)) {
            try {
                // Each value carries a name, a value and a read-only value. The map keys are used
                // only to fetch the entries.
                Map<String, AppResourceProto.App.Configuration> appconfig = AppConfiguration.getInstance(app_name).getAllConfigurations();
                if (appconfig != null) {
                    Set<String> keys = appconfig.keySet();
                    for (String key : keys) {
                        JSONObject json = new JSONObject();
                        String sysconfName = appconfig.get(key).getConfigName();
                        String sysconfValue = appconfig.get(key).getConfigValue();
                        String sysconfRoValue = appconfig.get(key).getConfigRoValue();
                        json.put("name", sysconfName);
                        json.put("value", sysconfValue);
                        json.put("rovalue", sysconfRoValue);
                        array.put(json);
                    }
                    responseJson.put("response", "success");
                    // value holds the array serialized as a string, not as a nested array, so
                    // readers must parse it a second time.
                    responseJson.put("value", array.toString());
                    response.getWriter().write(responseJson.toString());
                    return;
                } else {
                    // A null map from AppConfiguration is reported as No Configurations added,
                    // which is distinct from the missing-service error below.
                    responseJson.put("reponse", ERROR_STRING);
                    responseJson.put("errormessage", "No Configurations added");
                    response.getWriter().write(responseJson.toString());
                    return;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while obtaining system configurations : {0}", e);
            }
        }
        responseJson.put("reponse", ERROR_STRING);
        responseJson.put("errormessage", "No such Service");
        response.getWriter().write(responseJson.toString());
    }

    public void getSecretkeys() throws Exception {
        // Each map holds one key's columns under upper-case names, and only four of them are
        // copied out. A column absent from the map is left out of that entry, because putting null
        // into a JSONObject removes the key.
        List<Map> secret_keys = CSPersistenceAPIImpl.getAllSecretKeys();
        JSONArray secretkeysarray = new JSONArray();
        for (Map secret_key : secret_keys) {
            JSONObject secretkeys = new JSONObject();
            secretkeys.put("key_label", secret_key.get("KEY_LABEL"));
            secretkeys.put("key_algorithm", secret_key.get("KEY_ALGORITHM"));
            secretkeys.put("key_length", secret_key.get("KEY_LENGTH"));
            secretkeys.put("validity_period", secret_key.get("VALIDITY_PERIOD"));
            secretkeysarray.put(secretkeys);
        }
        // Written through the output stream as bytes in the platform default charset, and this
        // method sets no content type.
        response.getOutputStream().write(secretkeysarray.toString().getBytes());
    }



    public void getOAuthScopes() throws JSONException, ResourceException, Exception {
        response.setContentType("application/json");
        AppResourceProto.App.Scope[] scopes = null;
        // Fetches all scopes in one call and asks for their description and sub scope sub
        // resources to be included.
        scopes = AppResource.getScopeURI("_@DOUBLE_SLASH@").getQueryString().addSubResource(AppResource.RESOURCE.SCOPEDESCRIPTIONS.table()).addSubResource(AppResource.RESOURCE.SUBSCOPES.table()).build().GETS();
        JSONArray allScopes = new JSONArray();

        for (AppResourceProto.App.Scope scp : scopes) {
            // The scope is rebuilt through a builder so its sub scope ids can be rewritten while
            // every other field is kept.
            AppResourceProto.App.Scope.Builder scpb = scp.toBuilder();
            scp.getSubScopesList();
            // rebuild the sub scope list, replacing each known sub scope id with "app.scope"
            scpb.clearSubScopes();
            for (AppResourceProto.App.Scope.SubScopes subscp : scp.getSubScopesList()) {
                AppResourceProto.App.Scope.SubScopes.Builder subscpb = subscp.toBuilder();
                // For example, an id that resolves to app name X and scope name Y becomes X.Y. An
                // id that OAuthScope cannot resolve keeps its original value.
                OAuthScope subscope = OAuthScope.getOAuthScope(subscp.getScopeId());
                if (subscope != null) {
                    subscpb.setScopeId(subscope.getAppName() + "." + subscope.getScopeName());
                }
                scpb.addSubScopes(subscpb);
            }
            allScopes.put(Representation.toJSONString(scpb.build()));
        }
        response.getWriter().write(allScopes.toString());
    }
}

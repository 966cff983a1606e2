/*
 * Routes incoming request messages to handler objects. A static table maps each REQUEST_TYPE
 * string to a handler class name. getMessageProcessor parses the request, looks up that class and
 * builds it by reflection through a constructor that takes the same argument type. It falls back
 * to a plain MessageProcessor when the type is not mapped or construction fails. Instances are
 * Runnable: run calls handleMessage, which branches on requestCmd to suspend, activate or remove
 * monitors, toggle modules, start updates, upload logs or change configuration.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageProcessor implements Runnable {

    /**
     * Holds the REQUEST_TYPE of the request; it stays null if parsing failed, and then the first
     * equals call in handleMessage throws, which produces the SUSPEND_FAILED response.
     */
    protected String requestCmd = null;

    /**
     * This is built only by the Hashtable constructor and stays null when the JSONObject
     * constructor is used.
     */
    protected Document serverxml = null;
    
    /**
     * Holds the single request object that supplies every parameter read by the handling methods.
     */
    protected JSONObject keyvaluemsg = null;

    /**
     * Built once at class initialization; keys are matched as exact strings, so "1800" is a string
     * key and not a number.
     */
    private static Map<Object, String> msgProcs = loadMessageProcessors();

    /**
     * Returns a new map on each call, but only the copy made at class load is used for dispatch;
     * many request types map to the same class name.
     */
    public static Map<Object, String> loadMessageProcessors() {
        Map<Object, String> msgProcs = new HashMap<>();
        msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");

        msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");

        msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");

        msgProcs.put("KILL_PROCESS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");

        msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("POLL_NOW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("RESTART", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("DISABLE_AGENT_SERVICE", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        
        msgProcs.put("MODIFY_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        
        msgProcs.put("CLEAR_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("1800", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("1900", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("ADDAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        
        msgProcs.put("REMOVEAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        
        msgProcs.put("MODAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        
        msgProcs.put("MOD_TIMEZONE", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        
        msgProcs.put("ADDCREDENTIAL","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("ADDDEVICE","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("ADDNETWORK","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("UPDATESITE24X7ID","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("DELETEDEVICE","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("UPDATEDEVICESTATUS","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("LISTPERFORMANCEMONITOR","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("ADDPERFORMANCEMONITOR","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("DELETEPERFORMANCEMONITOR","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("ADDDEVICETEMPLATE","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("ASSOCIATEDEVICETEMPLATE","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("BULKACTION","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("NEWNETWORKCALL","com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("ZRAGENTTASK", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");

        msgProcs.put("TESTWMS", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        
        msgProcs.put("MODIFY_THREADPOOL", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        
        msgProcs.put("DOWNLOAD_LOGS", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        
        msgProcs.put("INITIATE_AGENT_UPGRADE", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        
        msgProcs.put("MODIFY_STATUS_UPDATE_TIME", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");

        msgProcs.put("GET_AGENT_PROPERTIES", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");

        msgProcs.put("ADD_UPDATE_PROPERTY", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");

        msgProcs.put("DELETE_AGENT_PROPERTY", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        
        msgProcs.put("GET_PROXY_MESSAGE", "com.zoho.zr.agent.communication.ZRAgentMessageProcessor");
        return msgProcs;
    }

    // Factory method
    public static MessageProcessor getMessageProcessor(Hashtable message) {
        try {
            // The message must contain a "content" entry; without one, toString throws
            // NullPointerException, which the JSONException handler does not catch, so it reaches
            // the caller.
            String content = message.get("content").toString();
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
            // Only the first element of RequestList is read; any further requests in the array are
            // ignored.
            JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
            String requestCmd = keyvaluemsg.getString("REQUEST_TYPE");

            EUMLog.log("SYSOUT", "WMS Req Type : " + requestCmd);

            String msgProcClz = msgProcs.get(requestCmd);
            // org.json's getInt also accepts a numeric string, such as the "2" in the sample in
            // main.
            int reqid = keyvaluemsg.getInt("AGENT_REQUEST_ID");

            // The id is recorded before any handler is built, so it is kept even when dispatch
            // falls back to the generic processor; if AGENT_REQUEST_ID is missing, the
            // JSONException skips both recording and lookup.
            ObjectHolder.getInstance().addRequestIds(reqid);

            if (msgProcClz != null) {
                try {
                    // The cast is unchecked; any failure in a reflective step, such as a missing
                    // Hashtable constructor or one that cannot be accessed, is printed and falls
                    // through to the generic processor.
                    Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(Hashtable.class);

                    return msgCon.newInstance(message);
                } catch (ClassNotFoundException e) {
                    // No need to handle as default case can be used.
                    e.printStackTrace();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fallback constructor parses the content again by itself.
        return new MessageProcessor(message);
    }

    /**
     * This takes a single request object rather than the wrapped content, records no request id,
     * and needs handler classes that declare a JSONObject constructor.
     */
    public static MessageProcessor getMessageProcessor(JSONObject js) {
        try {
            String requestCmd = js.getString("REQUEST_TYPE");
            EUMLog.log("UPLOAD", "====== Failed WMS Req Type ====== " + requestCmd);
            String msgProcClz = msgProcs.get(requestCmd);
            
            if (msgProcClz != null) {
                try {
                    Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz);
                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(JSONObject.class);

                    return msgCon.newInstance(js);
                } catch (ClassNotFoundException e) {
                    // No need to handle as default case can be used.
                    e.printStackTrace();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If no message processor available create generic message processor.
        return new MessageProcessor(js);
    }

    /**
     * Failures leave fields partly set: for example, a missing REQUEST_TYPE keeps keyvaluemsg but
     * leaves requestCmd and serverxml null, because the document is built after that read.
     */
    protected MessageProcessor(Hashtable message) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        String content = message.get("content").toString();
        try {
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");
            keyvaluemsg = jsonarr.getJSONObject(0);
            requestCmd = keyvaluemsg.getString("REQUEST_TYPE");
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            serverxml = docBuilder.newDocument();

            // After construction, the document holds only this SERVER_MSG root element.
            Element root = serverxml.createElement("SERVER_MSG");
            serverxml.appendChild(root);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Unlike the Hashtable constructor, this builds no XML document.
     */
    public MessageProcessor(JSONObject js) {
        try {
            keyvaluemsg = js;
            requestCmd = js.getString("REQUEST_TYPE");
        } catch (JSONException jexp) {
            jexp.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tests requestCmd against each type in turn and the first match wins; an unmatched type
     * returns empty Properties, TESTWMS returns TEST=SUCCESS, and any exception from any branch
     * produces status=SUSPEND_FAILED.
     */
    protected Properties handleMessage() {
        Properties response = new Properties();
        FileUploader uploader = null;
        try {
            // The monitor is suspended first, so if suspendMonitor throws, the OPM module is never
            // disabled.
            if (requestCmd.equals("DISABLE_AGENT_SERVICE")) {
                suspendMonitor();
                enableOrDisableModule("DISABLE_MODULE", "OPM", true);
            } else if (requestCmd.equals("5")) {
                suspendMonitor();
            } else if (requestCmd.equals("4")) {
                activateMonitor();
            } else if (requestCmd.equals("3")) {
                removeMonitor();
            } else if (requestCmd.equals("ENABLE_MODULE") || requestCmd.equals("DISABLE_MODULE")) {
                enableOrDisableModule(requestCmd);
            } else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
                ProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
            } else if (requestCmd.equals("VIEW_LOGS")) {
                // org.json's get throws JSONException when DFS_KEY is missing, so a VIEW_LOGS
                // request without it ends in SUSPEND_FAILED; FILE_NAME, checked with has, is
                // optional.
                String token = keyvaluemsg.get("DFS_KEY") != null ? (String) keyvaluemsg.get("DFS_KEY") : null;
                String nameOfFile = keyvaluemsg.has("FILE_NAME") ? (String) keyvaluemsg.get("FILE_NAME") : null;
                uploader = (nameOfFile != null) ? new FileUploader(token, nameOfFile) : new FileUploader(token);
                uploader.remoteConnection();
            } else if (requestCmd.equals("DOWNLOAD_LOGS")) {
                uploader = new FileUploader();
                uploader.remoteConnection();
            } else if (requestCmd.equals("PATCH_UPDATE_PROBE")) {
                ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
            } else if (requestCmd.equals("1500")) {
                // Passing false records OPM as enabled and starts the plugin updater without
                // starting the module itself, and only then runs the update.
                enableOrDisableModule("ENABLE_MODULE", "OPM", false);
                ProbeUpdator.updateAgent("1500");
            } else if (requestCmd.equals("1600")) {
                ProbeUpdator.updateAgent("1600");
            } else if (requestCmd.equals("WMS_REINITIALIZE")) {
                EUMLog.log("Reinitializing WMS Connectivity");
                DMSClient.handleDisconnect();
            } else if (requestCmd.equals("TESTWMS")) {
                response.setProperty("TEST", "SUCCESS");
            } else if ("CHANGE_APIKEY".equals(requestCmd)) {
            	Properties props = ServerAgentConstants.getAgentConfig();
				// get throws if APIKEY is missing; the configuration is read, changed and then
				// written back through the setter.
				props.put("CUSTOMERID",keyvaluemsg.get("APIKEY"));
				ServerAgentConstants.setAgentConfig(props);
            }
        } catch (Exception exc) {
            response.setProperty("status", "SUSPEND_FAILED");
        }
        return response;

    }

    /**
     * Takes the plugin code from the request's PLUGIN_CODE field and always starts or stops the
     * module.
     */
    private void enableOrDisableModule(String requestCmd) {
        enableOrDisableModule(requestCmd, null, true);
    }

    /**
     * Resolves the plugin code, then reads "<code>.moduleName" and "<code>.moduleClass", for
     * example "OPM.moduleName". All errors are logged and not rethrown, so this method never
     * causes the caller's SUSPEND_FAILED result.
     */
    private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
        String moduleClass = "", moduleName = "";
        try {
            pluginCode = (pluginCode == null) ? keyvaluemsg.getString("PLUGIN_CODE") : pluginCode;
            moduleName = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleName");
            moduleClass = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleClass");
            EUMLog.log(" [ENABLE - DISABLE Modle] moduleName : " + moduleName + ", class : " + moduleClass + ", action : " + action);
            Properties moduleProps = ObjectHolder.getModules();
            if (requestCmd.equals("ENABLE_MODULE")) {
                // An unknown plugin code yields a null moduleName, and Properties rejects null
                // keys, so this throws and the error is logged below.
                if (!moduleProps.containsKey(moduleName)) {
                    moduleProps.put(moduleName, moduleClass);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    Starter.startModules(moduleName);
                }
                // The plugin updater is started even when action is false.
                ServerCommunicationService.initiatePluginsUpdater();
            } else if (requestCmd.equals("DISABLE_MODULE")) {
                if (moduleProps.containsKey(moduleName)) {
                    moduleProps.remove(moduleName);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    Starter.shutdownModule(moduleName);
                }
                ScheduledFuture<?> sch = ObjectHolder.getInstance().getPluginTask();
                if (sch != null) {
                    // cancel(false) lets a run already in progress finish but stops any later
                    // runs.
                    sch.cancel(false);
                }
            }

            EUMLog.log(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
        } catch (Exception e) {
            EUMLog.log(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName);
            e.printStackTrace();
        }
    }

    private void suspendMonitor() throws Exception {
        // If the agent's unique ID ends with monid, for example ID "agent-42" with monid "42", the
        // target is the agent itself rather than a single monitor task.
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log(" SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    private void activateMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT", " ACTIVATE MONITOR " + monitorkey);
            // The configuration is marked wmsupdate=true and cached under the monitor key before
            // activateTask runs.
            if (keyvaluemsg.has("configuration")) {
                JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
                Hashtable<String, Object> conf = WMSMessageProcessor.getUtilMap(jsconf);
                conf.put("wmsupdate", "true");
                ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(monitorkey, conf);
            }
            ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
        }
    }

    private void removeMonitor() throws Exception {
        // When the agent itself is the target, two config entries are overwritten and saved, and
        // then the JVM exits with status 0; nothing after System.exit runs.
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent............. ");
            Properties prop  = ServerAgentConstants.getAgentConfig();
            prop.put("MONAGENTID", "ZOHOREPORTS");
            prop.put("AGENTUID", "ZOHOREPORTS");
            // The path comes from the eum.home system property; for example, /opt/agent resolves
            // to /opt/agent/conf/serveragent.config on Unix.
            Util.updatePropertyFile(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "serveragent.config", prop);
            EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");
            System.exit(0);
        } else {
            // For any other monitor, the task is suspended, exactly as suspendMonitor does.
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT", "SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    protected void handleResponse(Response resp) {
        resp.toString();
    }

    /**
     * Discards the Properties result and prints any exception, since this runs on a pool thread
     * with no caller to report to.
     */
    @Override
    public void run() {

		try {
			handleMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Uses AGENT_KEY when it is present and the agent's unique ID otherwise; for example,
     * AGENT_KEY "K1", mtype "URL" and monid "77" give the fixed prefix followed by "K1___URL_77".
     * A missing mtype or monid throws.
     */
    protected String getMonitorConfigKey() throws JSONException {
        String probekey = "";
        if (keyvaluemsg.has("AGENT_KEY")) {
            probekey = keyvaluemsg.getString("AGENT_KEY");
        } else {
            probekey = ServerAgentConstants.getAgentUniqueID();
        }
        String mt = keyvaluemsg.getString("mtype");
        String monuid = keyvaluemsg.getString("monid");
        return "s24x7+_" + probekey + "___" + mt + "_" + monuid;
    }

    /**
     * Builds a sample VIEW_LOGS request in the Hashtable form and runs it on the calling thread
     * instead of a pool.
     */
    public static void main(String args[]) {

        String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\","
                + "\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"YOUR_AGENT_KEY\",\"RESPONSE_NEEDED\":\"YES\","
                + "\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";
        Hashtable testdata = new Hashtable();
        testdata.put("content", samplejson);
        MessageProcessor msgTest = getMessageProcessor(testdata);
        msgTest.run();
    }

}

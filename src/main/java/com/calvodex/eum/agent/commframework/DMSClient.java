/*
 * Keeps one WebSocket connection from the agent to the WMS server and reacts to what the server
 * sends over it. getInstance builds the single client, whose constructor sets up the network
 * thread pools and SSL domains once. initializeConnectivity then opens the socket: it registers
 * fresh while no session id is held and resumes with the stored uid and sid afterwards.
 * DMSEventHandler callbacks feed each response into HandleResponse, which acknowledges sequenced
 * messages, records session ids, sets the shared agent state and hands ordinary messages to
 * WMSAdapter. Failures go through handleReconnect, which closes the socket on a separate thread
 * and reconnects, while pongs schedule a periodic DMSReconnect job.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class DMSClient extends DMSStatusHandler {

    /**
     * Volatile so the double-checked lock in getInstance sees a fully built client. HandleResponse
     * sets it back to null on a DC switch or session close, so the next getInstance builds a new
     * client.
     */
    private static volatile DMSClient dmsClient = null;

    /**
     * The current socket; each connect attempt replaces it with a new request bound to a new event
     * handler.
     */
    private WebSocketRequest request = null;
    /**
     * uid and sid come from the server's acknowledgement; while sid stays null,
     * initializeConnectivity registers fresh instead of resuming.
     */
    private String uid = null;
    private String sid = null;

    /**
     * Only runs through getInstance, so the selector pools, processors, dispatcher and SSL manager
     * are set up once per client instance. When a DC domain list is configured, the WMS server is
     * first set to the primary DC host and the status counters are reset, so the valid SSL domains
     * computed below include that host.
     */
    private DMSClient() throws Exception {
        setCreateNewSession(false);
        if (ServerAgentConstants.getDmsDomain() != null) {
            DMSDomainHandler.getInstance().setDmsDomain("primarydc");
            resetStatusOnSuccess();
        }
        SelectorPoolFactory.init(443, 2);
        SelectorPoolFactory.init(80, 2, 0, 1);
        NIONetDataProcessor.initialize(2, 2);
        EventDispatcher.initialize(2);
        SSLManager.setValidDomains(getValidDomains());
        EUMLog.log("SYSOUT", "[ WMS ] [ SETTING VALID DOMAINS ] [ " + getValidDomains() + " ]");
        SSLManager.initializeClientManager();
        EUMLog.log("SYSOUT", "[ WMS ] [ CONNECTIVITY THREADS INITIALIZED IN CONSTRUCTOR ] ");
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads from both constructing a client.
     */
    public static DMSClient getInstance() throws Exception {
        if (dmsClient == null) {
            synchronized (DMSClient.class) {
                if (dmsClient == null) {
                    dmsClient = new DMSClient();
                }
            }
        }
        return dmsClient;
    }

    /**
     * Returns the current client without creating one. It is null before the first getInstance or
     * after HandleResponse clears it.
     */
    public static DMSClient getDmsClient(){
        return dmsClient;
    }

    /**
     * Reconnects after a 30 s pause; errors are printed rather than thrown, so event callbacks can
     * call this directly.
     */
    public static void handleDisconnect() {
        try {
            handleReconnect(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as handleDisconnect but reconnects with no pause; used for plain disconnects and for
     * timed retries that have already waited.
     */
    public static void handleDisconnectWithOutDelay() {
        try {
            handleReconnect(false);
        } catch (Exception e) {
            EUMLog.log("SYSOUT", "[ WMS ] Exception in handle disconnect without delay error : " + e.getMessage());
        }
    }

    /**
     * Runs on a new thread so the caller, often a network callback, is not blocked by the close or
     * the 30 s sleep. A failed close is logged and reconnection still goes ahead; a failed
     * initializeConnectivity is only logged here, since that method schedules another reconnect on
     * its own errors.
     */
    private static void handleReconnect(boolean delay) {
        Thread thread = new Thread(() -> {
            EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT] [ STOP THE WMSWORKER ]");
            try {
                getInstance().StopConnectivity();
                if (delay)
                    Thread.sleep(30000L);
            } catch (Exception e) {
                EUMLog.log("SYSOUT", "[ WMS ] Exception in Stop Connectivity error : " + e.getMessage());
            }
            EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT] [ WMSWORKER ] [STOPPED]");
            EUMLog.log("SYSOUT", "[ WMS ] [ RE-REGISTER ]");
            try {
                getInstance().initializeConnectivity();
            } catch (Exception e) {
                EUMLog.log("SYSOUT", "[ WMS ] Exception in Initialize connectivity error : " + e.getMessage());
                EUMLog.log("SYSOUT", "[ WMS ] [ RE-REGISTERATION FAILED ]");
            }
            EUMLog.log("SYSOUT", "[ WMS ] [ RECONNECT] [ thread ended ]");
        });
        thread.start();
    }

    /**
     * Holds the instance lock so two reconnect threads cannot build requests at once. With no sid
     * it registers as a new agent with agent id, product id, config and customer key params, a
     * ping interval of 25, and empty frames surfaced so pongs reach HandleResponse. Once a sid is
     * known it delegates to reinitializeConnectivity. Any exception triggers a delayed reconnect,
     * so failures loop back through handleReconnect.
     */
    public void initializeConnectivity() {
        try {
            synchronized (this) {
                if (sid == null) {
                    EUMLog.log("SYSOUT", "[ WMS ] [ INITIALIZE CONNECTIVITY ] ");
                    DMSEventHandler impl = new DMSEventHandler();
                    request = new WebSocketRequest(getWMSServer(), 443, impl);
                    request.invokePingFrame(true);
                    request.setNotifyEmptyFrame(true);
                    request.setPingInterval(25);
                    request.setRequestURI("/wsconnect");
                    if (ServerAgentConstants.isProxyNeeded()) {
                        request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
                    }
                    request.addParam("zuid", ServerAgentConstants.getAgentUniqueID());
                    request.addParam("prd", ServerAgentConstants.getProductId());
                    request.addParam("config", "16");
                    request.addParam("key", ServerAgentConstants.getCustomerID());
                    // The x-cluster header is sent only when the ENVIRONMENT system property
                    // equals CSEZ, ignoring case.
                    if (System.getProperty("ENVIRONMENT").equalsIgnoreCase("CSEZ")) {
                        request.addHeader("x-cluster", ServerAgentConstants.getCluster());
                    }
                    request.connect();
                } else {
                    reinitializeConnectivity();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            handleDisconnect();
        }
    }

    /**
     * Resumes the session. Instead of agent and product ids it sends the stored uid as c and sid
     * as i, and the key gains a _category_ suffix; for example, customer 123 with category 5 gives
     * key 123_category_5. When called from initializeConnectivity the lock is already held, and
     * because it is reentrant the nested block does not block.
     */
    public void reinitializeConnectivity() {
        try {
            synchronized (this) {
                EUMLog.log("SYSOUT", "[ WMS ] [ RE - INITIALIZE CONNECTIVITY ] ");
                DMSEventHandler impl = new DMSEventHandler();
                request = new WebSocketRequest(getWMSServer(), 443, impl);
                request.invokePingFrame(true);
                request.setNotifyEmptyFrame(true);
                request.setPingInterval(25);
                if (ServerAgentConstants.isProxyNeeded()) {
                    request.setProxy(ServerAgentConstants.getProxyHost(), Integer.parseInt(ServerAgentConstants.getProxyPort()), ServerAgentConstants.getProxyUser(), ServerAgentConstants.getProxyPwd());
                }
                request.setRequestURI("/wsconnect");
                request.addParam("c", uid);
                request.addParam("key", ServerAgentConstants.getCustomerID() + "_category_" + ServerAgentConstants.getCategory());
                request.addParam("i", sid);
                if (System.getProperty("ENVIRONMENT").equalsIgnoreCase("CSEZ")) {
                    request.addHeader("x-cluster", ServerAgentConstants.getCluster());
                }
                request.connect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            handleDisconnect();
        }
    }

    /**
     * Closes the current socket if it is still open; the reconnect thread calls this before a new
     * request replaces it.
     */
    private void StopConnectivity() {
        if (!request.isClosed()) {
            request.close();
        }
    }

    /**
     * Takes the configured WMS host, which DMSDomainHandler may switch between primary and
     * secondary DC, and prefixes it with wss.
     */
    private String getWMSServer() {
        return "wss://" + ServerAgentConstants.getWmsServer();
    }

    /**
     * An empty response is an empty frame and is treated as a pong. Otherwise the text decodes to
     * a list of message tables, each handled on its own, so one bad message is logged without
     * stopping the rest.
     */
    public void HandleResponse(String response) {
        if (response.isEmpty()) {
            EUMLog.log("SYSOUT", "[ WMS ] [ PONG RESPONSE ] [ RECEIVED ] ");
            handlePongResponse();
        } else {
            ArrayList resp = (ArrayList) HttpDataWraper.getObject(response);
            resp.forEach(value -> {
                try {
                    Hashtable msg = (Hashtable) value;
                    // Any message carrying seq is acknowledged before its type is checked; for
                    // example, seq 42 writes {"s":"42"} back.
                    if (msg.get("seq") != null) {
                        String data = "{\"s\":\"" + msg.get("seq") + "\"}";
                        EUMLog.log("SYSOUT", "Ack : " + data);
                        request.write(data);
                    }

                    int mtype = Integer.parseInt("" + msg.get("mtype"));
                    // An acknowledgement stores uid and sid for later resumes and resets the
                    // backoff to zero, so the next connect error starts again at 15 s.
                    if (mtype == MType.ACKNOWLEDGEMENT.value) {
                        Hashtable<String, String> details = (Hashtable<String, String>) msg.get("msg");
                        uid = details.get("uid");
                        sid = details.get("sid");
                        setRetryTime(0);
                        resetStatusOnSuccess();

                    } else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value) {
                        // The auth-failed state makes onDisconnect skip any retry.
                        EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "] Wms Authentication failure/Unauthorized user.");
                        setAgentState(AgentStatus.AUTH_FAILED.ordinal());
                    } else if (mtype == MType.DCSWITCH_RECONNECT.value || mtype == MType.SESSION_CLOSE.value) {
                        if(mtype ==MType.DCSWITCH_RECONNECT.value)
                            EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "]. Re-Connect DC Switch");
                        else
                            EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "]. Web socket session closed");
                        // The message body replaces the stored DC domain list and the server is
                        // reset to its primary host. Setting createNewSession and clearing the
                        // singleton make the next onDisconnect build a new client that registers
                        // fresh.
                        ServerAgentConstants.setDmsDomain(String.valueOf(msg.get("msg")));
                        DMSDomainHandler.getInstance().setDmsDomain("primarydc");
                        setCreateNewSession(true);
                        dmsClient = null;
                    } else if (mtype == MType.DOS_BLOCK.value) {
                        // A temporary block makes onDisconnect retry after one minute; any other b
                        // value is treated as permanent, after which no retry is made.
                        String blockType = (String) msg.get("b");
                        if (blockType.equals("temporary")) {
                            EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "] Wms DOS block temporary. Retrying after 1 min.");
                            setAgentState(AgentStatus.DOS_TEMP.ordinal());
                        } else {
                            EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "] Wms DOS block Permanaent.");
                            setAgentState(AgentStatus.DOS_PERM.ordinal());
                        }
                    } else if (mtype == MType.SERVICE_DOWN.value) {
                        // onDisconnect reads this state and retries after five minutes.
                        setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
                        EUMLog.log("SYSOUT", "[WMS] [MTYPE : " + mtype + "] Service Down. Retrying after 5 min");
                    } else {
                        // Any other type counts as normal traffic: the agent is marked active and
                        // the message is passed to WMSAdapter.
                        setAgentState(AgentStatus.ACTIVE.ordinal());
                        WMSAdapter.handleWmsEvent(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Returns the WMS host, followed by a comma and the proxy host when a proxy is in use.
     */
    private String getValidDomains() {
        String domain = ServerAgentConstants.getWmsServer();
        if (ServerAgentConstants.isProxyNeeded()) {
            domain += "," + ServerAgentConstants.getProxyHost();
        }
        return domain;
    }

    /**
     * Logs, then ends the whole JVM with status 0.
     */
    public void shutDownAgentInFailure() {
        EUMLog.log("AGENT", "[WMS] Failure status has been updated. Shutdown access initiated.");
        System.exit(0);

    }

    /**
     * Puts the shared DC bookkeeping back to its start: primary DC, zero primary retries, no
     * forced new session and state active.
     */
    private void resetStatusOnSuccess() {
        setPrimaryDCRetryCount(0);
        setCreateNewSession(false);
        setAgentState(AgentStatus.ACTIVE.ordinal());
        setPrimaryDC(true);
    }

    /**
     * A pong marks the link as alive, which onConnectError checks before switching DC. If no
     * reconnect job is pending, a thread waits 10 s and then queues a fresh DMSReconnect. Failure
     * callbacks clear that job, so the next pong schedules another.
     */
    void handlePongResponse() {
        setDmsConnected(true);
        if (DMSReconnect.getDmsReconnect() == null) {
            new Thread(()->{
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    EUMLog.log("SYSOUT", "[ ERROR DURING SLEEP ] [ STARTING ] [ RECONNECT ] [ THREAD ] ");
                }
                EUMLog.log("SYSOUT", "[ STARTING ] [ RECONNECT ] [ THREAD ] ");
                DMSReconnect.getInstance().execute();
            }).start();
        }
    }
}

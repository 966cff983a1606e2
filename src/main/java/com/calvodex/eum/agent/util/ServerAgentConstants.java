/*
 * Loads conf/serveragent.config lazily into one static Properties and serves typed settings with
 * defaults. setAgentConfig mirrors entries into system properties, but only for keys that were
 * unset or that it set earlier. That way command-line -D values win, and a reload still updates
 * the keys this class owns. Getters read the in-memory Properties on each call, while pROTOCOL and
 * pROBE_STATUS_UPDATE_TIME are fixed when the class loads.
 */
package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The agent's settings: conf/serveragent.config under eum.home, read once and kept in memory.
 * Every entry is also made a system property (unless one is given on the command line), which is
 * where the upload client reads HOST, PORT, PROTOCOL, BATCHSIZE and the like.
 */
public class ServerAgentConstants {

    public static final Predicate<Object> NOTNULL = o -> o != null;
    public static final Predicate<Object> ISNULL = o -> o == null;

    /**
     * Every endpoint path shares this servlet prefix, so dah_url is
     * /servlets/ZRAgentServlet/DataAgentHandler.
     */
    private static final String SERVLET = "/servlets/ZRAgentServlet/";
    public static final String ra_url = SERVLET + "RegisterZRAgent";
    public static final String pcr_url = SERVLET + "TaskDataReceiver";
    public static final String tah_url = SERVLET + "TaskAgentHandler";
    public static final String dah_url = SERVLET + "DataAgentHandler";
    public static final String dr_url = SERVLET + "UpdateAgent";
    public static final String get_proxy_msg = SERVLET + "GetProxyMessage";
    public static final String get_dms_domain = SERVLET + "GetDmsDomains";

    /**
     * null means the file has not been loaded yet.
     */
    private static Properties agentConfig = null;
    /**
     * The keys this class itself put into system properties, which a later setAgentConfig may
     * overwrite.
     */
    private static final Set<String> ownProperties = new HashSet<>();
    private static String dmsDomain = null;
    private static String wmsServer = null;

    /**
     * Must stay below agentConfig and ownProperties, because static fields initialize in text
     * order. Above them, setAgentConfig would find ownProperties still null, or the loaded
     * agentConfig would later be reset to null.
     */
    public static final String pROTOCOL = getAgentConfig().getProperty("PROTOCOL", "https");
    /**
     * A non-numeric STATUSUPDATETIME throws during class initialization, which leaves the whole
     * class unusable.
     */
    public static final long pROBE_STATUS_UPDATE_TIME = getLong("STATUSUPDATETIME", 30000L);

    public static String getConfigFile() {
        return System.getProperty("eum.home", ".") + File.separator + "conf" + File.separator + "serveragent.config";
    }

    public static synchronized Properties getAgentConfig() {
        // Loads only once; a missing or unreadable file yields empty settings, and there is no
        // retry afterwards because agentConfig is then non-null.
        if (agentConfig == null) {
            Properties props = null;
            try {
                props = Util.getFileAsProperties(getConfigFile());
            } catch (Exception e) {
                EUMLog.log("AGENT", "Could not read " + getConfigFile() + " : " + e.getMessage());
            }
            setAgentConfig(props == null ? new Properties() : props);
        }
        return agentConfig;
    }

    /**
     * Replaces the settings in memory only; the file is written by its own callers.
     */
    public static synchronized void setAgentConfig(Properties props) {
        // Replacing the settings does not clear system properties set earlier for keys the new
        // props no longer contain.
        agentConfig = props;
        for (String key : props.stringPropertyNames()) {
            // Example: with -DHOST=a on the command line and HOST=b in the file, HOST stays a and
            // is not tracked. PORT, absent from the command line, is set and tracked, so a later
            // call can change it.
            if (System.getProperty(key) == null || ownProperties.contains(key)) {
                System.setProperty(key, props.getProperty(key));
                ownProperties.add(key);
            }
        }
    }

    private static String get(String key, String defaultValue) {
        // Blank or whitespace-only values count as absent, so they give the default; other values
        // come back trimmed.
        return Util.getProperty(getAgentConfig(), key, defaultValue);
    }

    private static int getInt(String key, int defaultValue) {
        // A value that is set but not numeric throws NumberFormatException to the caller.
        return Integer.parseInt(get(key, String.valueOf(defaultValue)));
    }

    private static long getLong(String key, long defaultValue) {
        return Long.parseLong(get(key, String.valueOf(defaultValue)));
    }

    public static String getAgentUniqueID() {
        return get("AGENTUID", null);
    }

    public static String getMonAgentID() {
        return get("MONAGENTID", null);
    }

    public static String getCustomerID() {
        return get("CUSTOMERID", null);
    }

    public static String getProductId() {
        return get("PRDID", "ES");
    }

    public static String getAgentVersion() {
        return get("AGENTVERSION", "1.0");
    }

    public static String getAgentTimeZone() {
        return get("TIMEZONE", null);
    }

    public static String getCluster() {
        return get("XCLUSTER", "");
    }

    public static String getCategory() {
        return get("CATEGORY", "ZOHOREPORTS");
    }

    public static String getServerHost() {
        return get("HOST", "localhost");
    }

    public static int getServerPort() {
        return getInt("PORT", 443);
    }

    public static boolean isProxyNeeded() {
        // parseBoolean yields true only for "true" in any letter case; every other value means no
        // proxy.
        return Boolean.parseBoolean(get("PROXY", "false"));
    }

    public static String getProxyHost() {
        return get("PROXY_HOST", "");
    }

    public static String getProxyPort() {
        return get("PROXY_PORT", "80");
    }

    public static String getProxyUser() {
        return get("PROXY_USERNAME", "");
    }

    public static String getProxyPwd() {
        return get("PROXY_PASSWORD", "");
    }

    public static synchronized String getDmsDomain() {
        return dmsDomain;
    }

    public static synchronized void setDmsDomain(String domain) {
        dmsDomain = domain;
    }

    public static synchronized String getWmsServer() {
        // A server set through setWmsSERVER wins over DMS_HOSTNAME, and setting it back to null
        // falls back to the file's value.
        return wmsServer != null ? wmsServer : get("DMS_HOSTNAME", null);
    }

    public static synchronized void setWmsSERVER(String server) {
        wmsServer = server;
    }

    /** Threads of the communication scheduler. */
    public static int getMaxPoolSize() {
        return getInt("COMMSERVICE_MAX_THREAD", 5);
    }

    /** Request pool of WMSAdapter: queue, core, maximum and keep-alive seconds. */
    public static int getThreadQueueSize() {
        return getInt("THREAD_QUEUE_SIZE", 100);
    }

    public static int getCorePoolSize() {
        return getInt("CORE_POOL_SIZE", 5);
    }

    public static int getThreadMaxPoolSize() {
        return getInt("THREAD_MAX_POOL_SIZE", 10);
    }

    public static int getKeepAliveTime() {
        return getInt("KEEP_ALIVE_TIME", 60);
    }

    public static String getHostName() {
        // Falls back to localhost when the local host name cannot be resolved.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static String getLocalIpAddr() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    public static String getAgentOSDetails() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }
}

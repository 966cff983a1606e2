package com.zoho.agent.configuration;

import java.io.File;

/**
 * Locations under the agent home (eum.home, else the working directory). SERVER_HOME ends with a
 * separator, so a data source type or folder name can be appended to it directly.
 */
public class AgentConfig {

    public static final String SERVER_HOME = System.getProperty("eum.home", ".") + File.separator;

    /**
     * Both paths are fixed at class load, so later changes to eum.home are not seen.
     */
    public static final String SDP_CONFIG_XML_LOCATION = SERVER_HOME + "conf" + File.separator + "sdpconfig.xml";
}

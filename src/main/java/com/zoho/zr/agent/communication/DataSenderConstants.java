/*
 * Shared string constants used by the agent's request classes for log module names, response map
 * keys and action values.
 */
package com.zoho.zr.agent.communication;

public interface DataSenderConstants {

	String MODULE = "AGENT";
    String RESPONSE_HEADER = "RESPONSE_HEADER";
    String STATUS = "status";
    String SUCCESS = "success";
    String EMPTY = "empty";
    String RESPONSE_STRING = "RESPONSE_STRING";
    String AGENT_KEY = "agentKey";
    String NOT_FOUND = "notfound";
    String USE_DEFAULT_DMS_DOMAIN="USE_DEFAULT_DMS_DOMAIN";
    
    /**
     * This action value sends AgentProbeUpdateDownloader down its JRE-check path.
     */
    String PATCH_JRE_UPDATE = "CHECK_AND_INITIATE_AGENT_JRE_UPGRADE";
	String MSGID = "MSGID";
    String ERROR = "error";

	String SYSOUT = "SYSOUT";
}

/*
 * Supplies the fixed request parameters for a CSV import sent from the agent, plus the parameter
 * names and the timeout and batch-size numbers other code can share. getMandatoryCsvParams writes
 * the ten default entries into one static map, including the agent id read at call time, and
 * returns that map itself.
 */
package com.zoho.agent.util;

import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;

import java.util.HashMap;
import java.util.Map;

public class UploadUtil {
	/**
	 * The same instance is returned to every caller, and each call overwrites its ten keys in
	 * place. Any other key a caller puts into it stays for later callers, and calls running at
	 * once write to a plain HashMap together.
	 */
	private static final Map<String, String> DEFAULT_CSV_PARAMS = new HashMap<>();
	private static final String ZOHO_FILE_ENCODING = "ZOHO_FILE_ENCODING";
	private static final String ZOHO_AUTO_IDENTIFY = "ZOHO_AUTO_IDENTIFY";
	private static final String ZOHO_ON_IMPORT_ERROR = "ZOHO_ON_IMPORT_ERROR";
	private static final String ZOHO_CANOVERRIDE = "ZOHO_CANOVERRIDE";
	private static final String ZOHO_DELIMITER = "ZOHO_DELIMITER";
	private static final String ZOHO_QUOTED = "ZOHO_QUOTED";
	private static final String ZOHO_UPLOADTOOL = "ZOHO_UPLOADTOOL";
	public static final String ZOHO_DATE_FORMAT = "ZOHO_DATE_FORMAT";
	public static final String ZOHO_MATCHING_COLUMNS = "ZOHO_MATCHING_COLUMNS";
	public static final String ZOHO_IMPORT_TYPE = "ZOHO_IMPORT_TYPE";
	private static final String ZOHO_CREATE_TABLE = "ZOHO_CREATE_TABLE";
	public static final String ZOHO_LOCAL_TABLE_CONFIG = "ZOHO_LOCAL_TABLE_CONFIG";
	public static final String ZOHO_LOCAL_FILENAME = "ZOHO_LOCAL_FILENAME";
	public static final String ZOHO_LOCAL_FIRSTROWISFIELDS = "ZOHO_LOCAL_FIRSTROWISFIELDS";
	public static final String ZOHO_LOCAL_CANADDNEWCOLUMN = "ZOHO_LOCAL_CANADDNEWCOLUMN";
	public static final String IS_FROM_AGENT = "isFromDataAgent";
	public static final String AGENT_ID = "agentUniqueID";
	public static final int CONN_TIME_OUT = 1500;
	public static final int BATCH_SIZE = 10000;

	public static final Map<String, String> getMandatoryCsvParams() {
		DEFAULT_CSV_PARAMS.put(ZOHO_FILE_ENCODING, "UTF-8");
		DEFAULT_CSV_PARAMS.put(ZOHO_AUTO_IDENTIFY, "false");
		DEFAULT_CSV_PARAMS.put(ZOHO_ON_IMPORT_ERROR, "SETCOLUMNEMPTY");
		DEFAULT_CSV_PARAMS.put(ZOHO_CANOVERRIDE, "false");
		DEFAULT_CSV_PARAMS.put(ZOHO_DELIMITER, "0");
		DEFAULT_CSV_PARAMS.put(ZOHO_QUOTED, "2");
		DEFAULT_CSV_PARAMS.put(ZOHO_UPLOADTOOL, "true");
		DEFAULT_CSV_PARAMS.put(ZOHO_CREATE_TABLE, "true");
		DEFAULT_CSV_PARAMS.put(IS_FROM_AGENT, "true");
		// Read again on every call, so the map holds the agent id current at that moment.
		DEFAULT_CSV_PARAMS.put(AGENT_ID, ZRAgentCommunicationUtil.getAgentID());
		return DEFAULT_CSV_PARAMS;
	}

}

/*
 * Defines the MongoDB agent's keys and limits: the document primary-key field name, the
 * agent-config property names, and five numeric limits. Each limit is read once from the agent
 * config when the interface is initialized, and falls back to a built-in default when its property
 * is absent.
 */
package com.zoho.agent.nosql.mongodb.util;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.constants.ZROPDSConstants;

public interface MongoConstants extends ZROPDSConstants, DBConstants
{
    public static final String MONGO_PKKEY="_id";
    public static final String MONGO_MAX_WAIT_TIME ="MONGO_MAX_WAIT_TIME";
    public static final String MONGO_MAX_CONN_LIFE_TIME ="MONGO_MAX_CONN_LIFE_TIME";
    public static final String TABLE_LIMIT_PER_BATCH="TABLE_LIMIT_PER_BATCH";
    public static final String DOC_MAX_FILE_SIZE="DOC_MAX_FILE_SIZE";
    public static final String MONGO_SOCKET_CONNECT_TIME_OUT="MONGO_SOCKET_CONNECT_TIME_OUT";
    public static final String MONGO_SOCKET_READ_TIME_OUT="MONGO_SOCKET_READ_TIME_OUT";
    /**
     * If the property is present but not numeric, Long.parseLong throws during initialization and
     * the interface fails to load; the default here is 60000*3 = 180000.
     */
    public static final long MAX_WAIT_TIME=ServerAgentConstants.getAgentConfig().getProperty(MONGO_MAX_WAIT_TIME)!=null?Long.parseLong(ServerAgentConstants.getAgentConfig().getProperty(MONGO_MAX_WAIT_TIME)):(60000L*3L);
    public static final long SOCKET_CONNECT_TIMEOUT=ServerAgentConstants.getAgentConfig().getProperty(MONGO_SOCKET_CONNECT_TIME_OUT)!=null?Long.parseLong(ServerAgentConstants.getAgentConfig().getProperty(MONGO_SOCKET_CONNECT_TIME_OUT)):30000L;
    public static final long MAX_CONNECTION_LIFETIME=ServerAgentConstants.getAgentConfig().getProperty(MONGO_MAX_CONN_LIFE_TIME)!=null?Long.parseLong(ServerAgentConstants.getAgentConfig().getProperty(MONGO_MAX_CONN_LIFE_TIME)):(60000L*30);
    public static final long SOCKET_READ_TIMEOUT=ServerAgentConstants.getAgentConfig().getProperty(MONGO_SOCKET_READ_TIME_OUT)!=null?Long.parseLong(ServerAgentConstants.getAgentConfig().getProperty(MONGO_SOCKET_READ_TIME_OUT)):(60000L*15);
    /**
     * The product is evaluated left to right: 10*1024*1024 stays in int (10485760) and only the
     * last step is long, giving 10737418240 without int overflow.
     */
    public static final long MAX_FILESIZE=ServerAgentConstants.getAgentConfig().getProperty(DOC_MAX_FILE_SIZE)!=null?Long.parseLong(ServerAgentConstants.getAgentConfig().getProperty(DOC_MAX_FILE_SIZE)):10*1024*1024*1024L;

}

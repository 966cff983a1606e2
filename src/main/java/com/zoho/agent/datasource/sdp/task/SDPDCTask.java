/*
 * SQL task for service-desk modules. It keeps the chosen module names in its task message and
 * fetches each module's query settings through SDPUtil. setModule and getModules write and read
 * the same MODULE list, so the names set before execution are the ones getModules returns.
 */
package com.zoho.agent.datasource.sdp.task;

import com.zoho.agent.datasource.sdp.SDPUtil;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.AbstractSQLTask;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.util.InfoFromXML;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDPDCTask extends AbstractSQLTask
{
    private static final String SERVICE_DESK = "servicedesk";
    /**
     * Created empty in the static block and separate from SDPUtil's map. Lookups in this class go
     * to SDPUtil instead.
     */
    public static final Map<Module, InfoFromXML> MODULE_QUERY_MAP;
    
    public SDPDCTask(final AgentTaskMessage taskMessage) {
        super(taskMessage);
    }
    
    public SDPDCTask(final long agentId, final DBDataSource dbType) throws Exception {
        super(agentId, dbType);
    }
    
    protected AgentTaskResponse performTask() {
        ExecuteQueryAndUploadCSVTask exeTask = null;
        for (final String s : this.getModules()) {}
        return null;
    }
    
    /**
     * Each call reparses the SDP config XML before returning the module's entry, or null if there
     * is none.
     */
    public InfoFromXML getInfoFromXMLObject(final Module module) {
        return SDPUtil.getInfoFromXMLObjectForModule(module);
    }
    
    public void setModule(final List<String> listOfModules) {
        this.taskMessage.setList("MODULE", listOfModules);
    }
    
    public List<String> getModules() {
        return this.taskMessage.getList("MODULE");
    }
    
    static {
        MODULE_QUERY_MAP = new HashMap<Module, InfoFromXML>();
    }
    
    public enum Module
    {
        Request, 
        Tasks, 
        WorkLog;
    }
}

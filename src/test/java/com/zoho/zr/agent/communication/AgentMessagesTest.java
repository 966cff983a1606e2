package com.zoho.zr.agent.communication;

import static com.zoho.agent.AgentTestSupport.SERVER;
import static com.zoho.agent.AgentTestSupport.dataSource;
import static com.zoho.agent.AgentTestSupport.mariadb;
import static com.zoho.agent.AgentTestSupport.mariadbCredential;
import static com.zoho.agent.AgentTestSupport.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentMessagesTest {

    @BeforeAll
    static void table() throws Exception {
        mariadb("DROP TABLE IF EXISTS agent_notes", "CREATE TABLE agent_notes (id INT, note VARCHAR(40))",
                "INSERT INTO agent_notes VALUES (1,'first'),(2,'second')");
    }

    private static JSONObject responseOf(AgentTask task, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            for (String response : SERVER.getTaskResponses()) {
                JSONObject json = new JSONObject(response);
                if (task.getTaskId().equals(json.getString("TASK_ID"))) {
                    return json;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no response for " + task.getTaskId());
    }

    @Test
    void taskMessageRunsAndItsResponseIsSent() throws Exception {
        GetTablesTask task = new GetTablesTask(1, dataSource(mariadbCredential("security"), "Notes"));
        Hashtable message = AgentTaskMessage.getAsDMSMessage(task);
        MessageProcessor processor = MessageProcessor.getMessageProcessor(message);
        assertTrue(processor instanceof ZRAgentMessageProcessor);
        processor.run();
        JSONObject response = responseOf(task, 0);
        assertEquals("SUCCESS", response.getString("S"));
        assertTrue(response.getJSONObject("R").toString().contains("\"TBL_NAME\":\"agent_notes\""), response.toString());
    }

    /**
     * The task queued before the start comes with the configuration; once the agent is connected
     * to the message server, the next one is pushed there and acknowledged.
     */
    @Test
    void startedAgentRegistersAndRunsQueuedTask() throws Exception {
        GetSampleCSVTask task = new GetSampleCSVTask(1, dataSource(mariadbCredential("security"), "Notes", module(3, "agent_notes", "Notes", null)));
        SERVER.queueTask(task.getTaskMessage().toString());
        ZRAgentCommunicationService service = new ZRAgentCommunicationService();
        service.startServer(new String[0]);
        assertTrue(service.isStarted());
        JSONObject response = responseOf(task, 20000);
        assertTrue(SERVER.getRegisteredAgents().size() >= 1);
        assertEquals("\"id\",\"note\"\n\"1\",\"first\"\n\"2\",\"second\"\n", response.getJSONObject("R").getString("FILESTRING"));

        for (int i = 0; i < 100 && !SERVER.isMessageClientConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(SERVER.isMessageClientConnected());
        GetTablesTask pushed = new GetTablesTask(1, dataSource(mariadbCredential("security"), "Notes"));
        SERVER.queueTask(pushed.getTaskMessage().toString());
        assertEquals("SUCCESS", responseOf(pushed, 10000).getString("S"));
        assertTrue(SERVER.getMessagesReceived().stream().anyMatch(m -> m.matches("\\{\"s\":\"\\d+\"}")), SERVER.getMessagesReceived().toString());
    }
}

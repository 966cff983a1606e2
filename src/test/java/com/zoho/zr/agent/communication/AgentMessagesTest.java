/*
 * Exercises agent message handling against the shared SERVER and MariaDB database from
 * AgentTestSupport. Tasks are wrapped as messages and run through the MessageProcessor that
 * getMessageProcessor picks for them. Their answers are then looked up among the task responses
 * SERVER has collected, matched by task id. Tests share the agent_notes table created once before
 * all of them, and SERVER's lists of uploads, registrations and messages grow across tests.
 */
package com.zoho.zr.agent.communication;

import static com.zoho.agent.AgentTestSupport.SERVER;
import static com.zoho.agent.AgentTestSupport.dataSource;
import static com.zoho.agent.AgentTestSupport.mariadb;
import static com.zoho.agent.AgentTestSupport.mariadbCredential;
import static com.zoho.agent.AgentTestSupport.module;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.factory.AgentTaskFactory;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.intrface.AgentTask;

import com.zoho.agent.AgentTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentMessagesTest {

    @BeforeAll
    static void table() throws Exception {
        // Dropping the table first means each run starts from the same two rows, which the CSV
        // assertion below compares against exactly.
        mariadb("DROP TABLE IF EXISTS agent_notes", "CREATE TABLE agent_notes (id INT, note VARCHAR(40))",
                "INSERT INTO agent_notes VALUES (1,'first'),(2,'second')");
    }

    /**
     * Rescans every response SERVER holds every 100 ms until the deadline. The do-while scans at
     * least once, so a waitMillis of 0 means a single look at the responses already sent.
     * Responses for other task ids are skipped, and finding none in time ends in an AssertionError
     * naming the task.
     */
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
        // The DMS form of a task message has to be routed to ZRAgentMessageProcessor.
        assertTrue(processor instanceof ZRAgentMessageProcessor);
        processor.run();
        // A wait of 0 requires the response to have been sent by the time run returns.
        JSONObject response = responseOf(task, 0);
        assertEquals("SUCCESS", response.getString("S"));
        assertTrue(response.getJSONObject("R").toString().contains("\"TBL_NAME\":\"agent_notes\""), response.toString());
    }

    @Test
    void messageNamingNoTaskIsRefused() throws Exception {
        // The class named by T exists but is no agent task; the factory must refuse it just as it
        // refuses a class that does not exist.
        AgentTaskMessage message = AgentTaskMessage.deserializeTaskMessage("{\"T\":\"java.lang.String\",\"TASK_ID\":\"x\"}");
        assertThrows(IllegalArgumentException.class, () -> AgentTaskFactory.getAgentTask(message));
        assertThrows(IllegalArgumentException.class, () -> AgentTaskFactory.getAgentTask(AgentTaskMessage.deserializeTaskMessage("{\"T\":\"no.such.Task\"}")));
    }

    @Test
    void logsAreUploadedOnRequest() throws Exception {
        File logs = new File(AgentTestSupport.HOME, "logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "agent-test.log").toPath(), "a line of the agent log");
        Files.writeString(new File(logs, "other.txt").toPath(), "not asked for");
        // Counting uploads first means only the one added by this request is checked, whatever
        // earlier tests uploaded.
        int before = SERVER.getLogUploads().size();
        // LOGFETCHTYPE is a regular expression: "agent.*\.log" matches agent-test.log but not
        // other.txt. MSG carries it as JSON text inside the request.
        JSONObject request = new JSONObject().put("REQUEST_TYPE", "DOWNLOAD_LOGS").put("AGENT_REQUEST_ID", "7")
                .put("MSG", new JSONObject().put("LOGFETCHTYPE", "agent.*\\.log").toString());
        Hashtable<String, String> message = new Hashtable<>();
        message.put("content", new JSONObject().put("RequestList", new JSONArray().put(request)).toString());
        MessageProcessor.getMessageProcessor(message).run();

        List<byte[]> uploads = SERVER.getLogUploads();
        assertEquals(before + 1, uploads.size());
        // ISO-8859-1 maps each byte to one char, so file names can be searched for in the upload
        // body whatever other bytes it holds.
        String body = new String(uploads.get(uploads.size() - 1), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("agent-test.log") && !body.contains("other.txt"));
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
        // FILESTRING is CSV with every value double-quoted, the header row first, then the rows in
        // insertion order.
        assertEquals("\"id\",\"note\"\n\"1\",\"first\"\n\"2\",\"second\"\n", response.getJSONObject("R").getString("FILESTRING"));

        // Waits up to 100 times 100 ms, that is 10 s, for the message client to connect before
        // pushing the second task.
        for (int i = 0; i < 100 && !SERVER.isMessageClientConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(SERVER.isMessageClientConnected());
        GetTablesTask pushed = new GetTablesTask(1, dataSource(mariadbCredential("security"), "Notes"));
        SERVER.queueTask(pushed.getTaskMessage().toString());
        assertEquals("SUCCESS", responseOf(pushed, 10000).getString("S"));
        // An acknowledgement is a message of the form {"s":"<digits>"}; at least one such message
        // must have been received.
        assertTrue(SERVER.getMessagesReceived().stream().anyMatch(m -> m.matches("\\{\"s\":\"\\d+\"}")), SERVER.getMessagesReceived().toString());
    }
}

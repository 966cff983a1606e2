/*
 * Runs the CSV sample and upload tasks on a file written into the agent home. It checks what the
 * tasks return and, for uploads, the rows the ReportingServer stores. A missing file gives a
 * failure response for the sample task and a failed status for the upload.
 */
package com.zoho.agent.datasource.file;

import static com.zoho.agent.AgentTestSupport.HOME;
import static com.zoho.agent.AgentTestSupport.SERVER;
import static com.zoho.agent.AgentTestSupport.run;
import static com.zoho.agent.AgentTestSupport.zrCredential;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.file.task.GetSampleFileCSVTask;
import com.zoho.agent.datasource.file.task.UploadFileCSVTask;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileTasksTest {

    private static FileDataSource source(String path, String reportsTable, String batchSize) throws Exception {
        FileCredential cred = new FileCredential();
        // A maxSampleFetchSize of 3 matches the sample test, whose expected text holds the header
        // and the first two data rows, three lines in all.
        cred.setMaxSampleFetchSize(3);
        cred.setFileType("CSV");
        FileDataSource ds = new FileDataSource(21L, cred, zrCredential("Files"));
        // MAXFETCHLIMIT takes the batch size given by the test, 2 here, while the file holds three
        // data rows.
        JSONObject params = new JSONObject().put("OBJID", 4).put("REPORTSTABLENAME", reportsTable).put("FILEPATH", path)
                .put("MAXFETCHLIMIT", batchSize).put("ZOHO_IMPORT_TYPE", "APPEND");
        ds.setFileModules(Collections.singletonList(new FileModule(FileModule.ModuleType.CSV, params)));
        return ds;
    }

    private static String csv() throws Exception {
        File file = new File(HOME, "visits.csv");
        // The file is rewritten on each call, with a quoted field that holds a comma and a row of
        // non-ASCII names.
        Files.writeString(file.toPath(), "day,page,visits\n2024-01-01,home,12\n2024-01-01,\"about, us\",3\n2024-01-02,Zoë Åsa Ключ,9\n");
        return file.getPath();
    }

    @Test
    void sampleOfFile() throws Exception {
        AgentTaskResponse response = run(new GetSampleFileCSVTask(1, source(csv(), "Visits", "2")));
        JSONObject preview = response.getResponse().getJSONArray("PREVIEW").getJSONObject(0);
        assertEquals("Visits", preview.getString("REPORTSTABLENAME"));
        assertEquals("day,page,visits\n2024-01-01,home,12\n2024-01-01,\"about, us\",3", preview.getString("FILESTRING"));
    }

    @Test
    void uploadOfFileInBatches() throws Exception {
        AgentTaskResponse response = run(new UploadFileCSVTask(1, source(csv(), "Visits", "2")));
        JSONObject status = response.getResponse().getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS");
        assertEquals(7, status.getInt("STATUS"));
        List<List<String>> rows = SERVER.getTable("owner@example.com", "Files", "Visits");
        // The stored table counts the header as row 0, so four rows mean the header and all three
        // data rows.
        assertEquals(4, rows.size());
        // The quotes are gone and the comma stays inside a single field.
        assertEquals(Arrays.asList("2024-01-01", "about, us", "3"), rows.get(2));
        assertEquals(Arrays.asList("2024-01-02", "Zoë Åsa Ключ", "9"), rows.get(3));
    }

    @Test
    void missingFile() throws Exception {
        String path = new File(HOME, "none.csv").getPath();
        AgentTaskResponse sample = run(new GetSampleFileCSVTask(1, source(path, "None", "2")));
        // The sample task returns a FailureTaskResponse with code 7211 instead of throwing.
        assertEquals("7211", ((FailureTaskResponse) sample).getErrorCode());
        JSONObject status = run(new UploadFileCSVTask(1, source(path, "None", "2"))).getResponse().getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS");
        // The upload task answers normally but reports STATUS 2 with a REASON key, where the
        // successful upload gives 7.
        assertEquals(2, status.getInt("STATUS"));
        assertEquals("zrop.csv.generate.error", status.getString("REASON"));
    }
}

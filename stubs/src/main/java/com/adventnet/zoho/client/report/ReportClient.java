// Stand-in for the reporting client library's ReportClient: sends requests to the reporting
// server with commons-httpclient 3.1 and imports CSV files there in batches.
package com.adventnet.zoho.client.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;

public class ReportClient {

    private String reportServerURL;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private int connectionTimeOut = 0;
    private int readTimeout = 0;

    /**
     * The OAuth client and token are taken but not used: the stand-in server signs nobody in.
     */
    public ReportClient(String clientId, String clientSecret, String refreshToken) {
    }

    public void setReportServerURL(String url) {
        this.reportServerURL = url;
    }

    public void setProxy(String host, int port, String user, String password, String proxyType) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public void setConnectionTimeOut(int millis) {
        this.connectionTimeOut = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    /**
     * The table's address: server/api/owner/database/table.
     */
    public String getURI(String ownerEmail, String databaseName, String tableName) throws IOException {
        return reportServerURL + "/api/" + encode(ownerEmail) + "/" + encode(databaseName) + "/" + encode(tableName);
    }

    private static String encode(String part) throws IOException {
        return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
    }

    protected HttpClient getClient(String uri) {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeOut);
        client.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
        if (proxyHost != null && !proxyHost.isEmpty()) {
            client.getHostConfiguration().setProxy(proxyHost, proxyPort);
            if (proxyUser != null && !proxyUser.isEmpty()) {
                client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));
            }
        }
        return client;
    }

    /**
     * Sends the request; an answer other than 200 is a ServerException whose message starts with
     * "HttpStatusCode &lt;code&gt;". Otherwise handleResponse reads the answer.
     */
    protected Object sendRequest(HttpClient client, HttpMethod method, String action, Object callBackData) throws IOException, ServerException, ParseException {
        try {
            int status = client.executeMethod(method);
            if (status != 200) {
                throw new ServerException(status, method.getResponseBodyAsString());
            }
            return handleResponse(method, action, callBackData);
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * The answer's body as text.
     */
    protected Object handleResponse(HttpMethod method, String action, Object callBackData) throws IOException, ParseException {
        return method.getResponseBodyAsString();
    }

    /**
     * Imports the CSV file into the table, batchSize rows a request, each batch with the header
     * line. The first batch uses importType; later batches append. Columns from PreCSVTransform
     * (configFile) are added to every line.
     */
    public void importDataInBatches(String tableURI, String importType, File csvFile, Map<String, String> params, int batchSize, String tableName, String configFile) throws Exception {
        PreCSVTransform transform = PreCSVTransform.getInstance(tableName, configFile);
        try (Reader reader = new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.parse(reader)) {
            String header = null;
            List<String> batch = new ArrayList<>();
            String type = importType;
            for (CSVRecord record : parser) {
                String line = CSVFormat.DEFAULT.format(record.toList().toArray());
                if (header == null) {
                    header = transform.isPreTranformRequired() ? transform.transform(line, true) : line;
                    continue;
                }
                batch.add(transform.isPreTranformRequired() ? transform.transform(line, false) : line);
                if (batch.size() == batchSize) {
                    importBatch(tableURI, type, header, batch, params);
                    batch.clear();
                    type = "APPEND";
                }
            }
            if (!batch.isEmpty() || !"APPEND".equals(type)) {
                importBatch(tableURI, type, header, batch, params);
            }
        }
    }

    private void importBatch(String tableURI, String importType, String header, List<String> rows, Map<String, String> params) throws Exception {
        PostMethod post = new PostMethod(ReportClientHelper.checkAndAppendQMark(tableURI) + "&ZOHO_ACTION=IMPORT&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                post.addParameter(param.getKey(), param.getValue());
            }
        }
        post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        post.setParameter("ZOHO_IMPORT_TYPE", importType);
        StringBuilder data = new StringBuilder(header == null ? "" : header);
        for (String row : rows) {
            data.append("\n").append(row);
        }
        post.addParameter("ZOHO_IMPORT_DATA", data.toString());
        sendRequest(getClient(tableURI), post, "IMPORT", null);
    }
}

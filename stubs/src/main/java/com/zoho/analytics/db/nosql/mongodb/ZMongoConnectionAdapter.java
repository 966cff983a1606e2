// Stand-in for the analytics NoSQL layer's MongoDB connection, on the MongoDB Java driver 3.12;
// documents are written in relaxed extended JSON.
package com.zoho.analytics.db.nosql.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCursor;
import com.zoho.analytics.db.nosql.ZNoSqlConnection;
import com.zoho.analytics.db.nosql.ZNoSqlConnectionAdapter;
import com.zoho.analytics.db.nosql.ZNoSqlQuery;
import com.zoho.analytics.db.nosql.ZNoSqlResultSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Opens a new MongoClient from the connection string on each connect call. Each query's writer
 * streams the cursor of a ZMongoQueryWrapper as one JSON line per document. It checks the document
 * and byte limits before each document, so the last line can go past maxFileSize.
 */
public class ZMongoConnectionAdapter implements ZNoSqlConnectionAdapter {

    private final String connectionString;

    public ZMongoConnectionAdapter(String connectionString) {
        this.connectionString = connectionString;
    }

    @Override
    public ZNoSqlConnection connect() {
        MongoClient client = new MongoClient(new MongoClientURI(connectionString));
        return new ZNoSqlConnection() {
            @Override
            public List<String> getTablesList(String database) {
                return client.getDatabase(database).listCollectionNames().into(new ArrayList<>());
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> ZNoSqlResultSet<T> executeQuery(String database, String table, ZNoSqlQuery query) {
                return (os, maxDocs, flushEvery, maxFileSize) -> {
                    JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
                    long count = 0;
                    long size = 0;
                    try (MongoCursor<Document> cursor = ((ZMongoQueryWrapper) query).find(client.getDatabase(database).getCollection(table)).iterator()) {
                        while (cursor.hasNext() && (maxDocs == null || count < maxDocs) && (maxFileSize == null || size < maxFileSize)) {
                            byte[] line = (cursor.next().toJson(settings) + "\n").getBytes(StandardCharsets.UTF_8);
                            os.write(line);
                            size += line.length;
                            if (++count % flushEvery == 0) {
                                os.flush();
                            }
                        }
                    }
                    os.flush();
                };
            }

            @Override
            public void close() {
                client.close();
            }
        };
    }
}

// Stand-in for a MongoDB server, which these machines do not have: the in-memory MongoDB wire
// protocol server of mongo-java-server on 127.0.0.1. Arguments: [port (27017)]
// [database.collection=file ...], each file holding JSON documents, one a line, to load. The
// documents live as long as the process.
package com.zoho.analytics.db.nosql.mongodb;

import com.mongodb.MongoClient;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        InetSocketAddress address = server.getLocalAddress();
        try (MongoClient client = new MongoClient(address.getHostString(), address.getPort())) {
            for (int i = 1; i < args.length; i++) {
                String[] target = args[i].split("=", 2);
                String[] name = target[0].split("\\.", 2);
                for (String line : Files.readAllLines(Paths.get(target[1]))) {
                    if (!line.trim().isEmpty()) {
                        client.getDatabase(name[0]).getCollection(name[1]).insertOne(Document.parse(line));
                    }
                }
            }
        }
        System.out.println("MongoDB stand-in on mongodb://" + address.getHostString() + ":" + address.getPort());
    }
}

// Stand-in for a MongoDB server, which these machines do not have: the in-memory MongoDB wire
// protocol server of mongo-java-server on 127.0.0.1 (port 27017, or the first argument). The
// documents live as long as the process.
package com.zoho.analytics.db.nosql.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in on mongodb://" + server.getLocalAddress().getHostString() + ":" + server.getLocalAddress().getPort());
    }
}

// Stand-in for the analytics NoSQL layer's MongoDB query: filter, projection, sort, limit, skip,
// longest run time (ms) and batch size; null means none.
package com.zoho.analytics.db.nosql.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.zoho.analytics.db.nosql.ZNoSqlQuery;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;

public class ZMongoQueryWrapper implements ZNoSqlQuery {

    private final Bson filter;
    private final Bson projection;
    private final Bson sort;
    private final Integer limit;
    private final Integer skip;
    private final Long maxTime;
    private final Integer batchSize;

    public ZMongoQueryWrapper(Bson filter, Bson projection, Bson sort, Integer limit, Integer skip, Long maxTime, Integer batchSize) {
        this.filter = filter;
        this.projection = projection;
        this.sort = sort;
        this.limit = limit;
        this.skip = skip;
        this.maxTime = maxTime;
        this.batchSize = batchSize;
    }

    FindIterable<Document> find(MongoCollection<Document> collection) {
        FindIterable<Document> find = filter == null ? collection.find() : collection.find(filter);
        if (projection != null) {
            find = find.projection(projection);
        }
        if (sort != null) {
            find = find.sort(sort);
        }
        if (limit != null) {
            find = find.limit(limit);
        }
        if (skip != null) {
            find = find.skip(skip);
        }
        if (maxTime != null) {
            find = find.maxTime(maxTime, TimeUnit.MILLISECONDS);
        }
        if (batchSize != null) {
            find = find.batchSize(batchSize);
        }
        return find;
    }
}

// Stand-in for the analytics NoSQL layer's result: documents written as JSON, one per line.
package com.zoho.analytics.db.nosql;

import java.io.OutputStream;

public interface ZNoSqlResultSet<T> {

    /**
     * Writes at most maxDocs documents (all when null), flushing every flushEvery documents, and
     * stops once maxFileSize bytes are written.
     */
    void writeResultInFile(OutputStream os, Long maxDocs, Long flushEvery, Long maxFileSize) throws Exception;
}

// Stand-in for the analytics NoSQL layer's time-out settings (milliseconds).
package com.zoho.analytics.db.nosql;

/**
 * Holds four time-out values in milliseconds, fixed at construction.
 */
public class ZNoSqlTimeOut {

    private final long maxWaitTime;
    private final long maxConnectionLifeTime;
    private final long connectTimeout;
    private final long socketTimeout;

    public ZNoSqlTimeOut(long maxWaitTime, long maxConnectionLifeTime, long connectTimeout, long socketTimeout) {
        this.maxWaitTime = maxWaitTime;
        this.maxConnectionLifeTime = maxConnectionLifeTime;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }
}

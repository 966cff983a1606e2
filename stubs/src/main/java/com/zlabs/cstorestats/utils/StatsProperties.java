// Stand-in for the column-store stats agent's StatsProperties: where the stats are read and pushed.
package com.zlabs.cstorestats.utils;

/**
 * One shared instance: the setters fill it before CStoreStatsCollector.pushStats reads the
 * directory and database settings back through the getters.
 */
public enum StatsProperties {
    INSTANCE;

    String directory;
    String productName;
    String dcType;
    String connectionURL;
    String userName;
    String password;
    String clientID;
    String clientSecret;
    String refreshToken;

    public void setCStoreStatsDirectory(String directory) {
        this.directory = directory;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setDCSpecificProperties(String dcType) {
        this.dcType = dcType;
    }

    public void setDBProperties(String connectionURL, String userName, String password) {
        this.connectionURL = connectionURL;
        this.userName = userName;
        this.password = password;
    }

    public void setAuthenticationProperties(String clientID, String clientSecret, String refreshToken) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
    }

    public String getCStoreStatsDirectory() {
        return directory;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}

// Stand-in for the Ingres/VectorWise JDBC driver, which no registry serves: it takes "jdbc:ingres:"
// URLs and refuses each connection, as there is no VectorWise server here (the column store is PostgreSQL).
package com.ingres.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class IngresDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new IngresDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The real driver opens a session here; this one fails every accepted URL, SQLState 08001.
        throw new SQLException("No Ingres/VectorWise server is available for " + url, "08001");
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:ingres:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

package com.zoho.columnardb;

import com.zoho.columnardb.admin.ControllerRegister;
import com.zoho.columnardb.controller.qa.ConnectionHandler;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;

/**
 * Registers the controller once for all tests, against the databases of .ci/setup/20-columnar.sh and
 * the settings under coldb/conf; the tests reach the row and column stores through the connections
 * of coldb/conf/coldb_test.properties.
 */
public class ColumnarTestController {
    private static boolean started;

    /**
     * The synchronized flag makes every test class share one registration. The properties are set
     * before the controller starts so it finds its settings under coldb; server.dir needs the
     * trailing separator.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            String serverDir = Paths.get("coldb").toAbsolutePath().toString();
            System.setProperty("server.dir", serverDir + File.separator);
            System.setProperty("catalina.base", serverDir);
            ControllerRegister.start();
            started = true;
        }
    }

    public static Connection rowStore() throws Exception {
        return ConnectionHandler.createConnection("rowstore");
    }

    public static Connection columnStore() throws Exception {
        return ConnectionHandler.createConnection("coldb");
    }
}

package com.zoho.columnardb;

import com.zoho.columnardb.admin.ControllerRegister;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Registers the controller once for all tests, against the databases of .ci/setup/20-columnar.sh and
 * the settings under coldb/conf.
 */
public class ColumnarTestController {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            String serverDir = Paths.get("coldb").toAbsolutePath().toString();
            System.setProperty("server.dir", serverDir);
            System.setProperty("catalina.base", serverDir);
            ControllerRegister.start();
            started = true;
        }
    }

    public static Connection rowStore() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/coldb_user_1000?useSSL=false&allowPublicKeyRetrieval=true", "security", "security");
    }

    public static Connection columnStore() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/reports", "postgres", "postgres");
    }
}

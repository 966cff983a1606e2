// Smallest stand-in for the on-premise high-availability helper (com.adventnet.zoho.db.onpremise.ha,
// owned by the columnar part), only the members the launcher's BIService calls. A fail-over pair of
// servers is not rebuilt: this stand-in runs one server, so HA is never enabled.
package com.adventnet.zoho.db.onpremise.ha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class OPHAUtil {

    public static boolean isHAEnabled() {
        return false;
    }

    /** Points the home entry of the update properties file at this server's home. */
    public static void updateServerPathInUpdatePropertiesFile(String fileName) throws Exception {
        File file = new File(fileName);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        lines.replaceAll(line -> line.startsWith("home=") ? "home=" + System.getProperty("server.home") : line);
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }
}

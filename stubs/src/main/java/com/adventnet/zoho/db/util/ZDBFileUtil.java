// Smallest stand-in for the columnar store's file helper (com.adventnet.zoho.db.util, owned by the
// columnar part), only the member the launcher's BIService calls.
package com.adventnet.zoho.db.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ZDBFileUtil {

    /** The file read as properties; a missing file gives none. */
    public static Properties getFileAsProperties(String fileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (Exception e) {
            // no file, no properties
        }
        return props;
    }
}

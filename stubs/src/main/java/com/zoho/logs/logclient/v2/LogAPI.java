// Stand-in for the log client's LogAPI: writes a structured record of the given type to java.util.logging.
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogAPI {
    public static void log(String type, ZLMap fields) {
        Logger.getLogger("zlogs." + type).log(Level.INFO, fields.toJSON());
    }
}

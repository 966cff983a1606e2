/*
 * Builds local paths for exported data under AgentConfig.SERVER_HOME, with one folder per DsType
 * named after the enum constant and random UUID file names so parallel exports do not collide. The
 * type name is appended with no separator, so SERVER_HOME must already end in one. For DsType.SQL,
 * a CSV path is SERVER_HOME + "SQL" + separator + uuid + ".csv".
 */
package com.zoho.agent.csv;

import com.zoho.agent.configuration.AgentConfig;
import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileUtil implements ZROPDSConstants{

    private static final String UNDER_SCORE = "_";
    private static final String DOTCSV = ".csv";
    private static final String DOTJSON = ".json";

    public static final File getCSVFileObject(String filename) {
        File f = new File(filename);
        // The file is created only when its folder was missing; if the folder already exists, the
        // File is returned without touching disk. mkdir makes just one level, and on IOException
        // the error is printed and the File is still returned.
        if (!f.getParentFile().exists()) {
            try {
                f.getParentFile().mkdir();
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    public static final String getCSVFileName(DsType dsType) {
        UUID randomUUID = UUID.randomUUID();
        return AgentConfig.SERVER_HOME + dsType + File.separator + randomUUID + DOTCSV;
    }

    public static final String getCSVFileName(ZROPDSConstants.DsType dsType, String tablename) {
        UUID randomUUID = UUID.randomUUID();
        return AgentConfig.SERVER_HOME + dsType + File.separator + tablename + randomUUID + DOTCSV;
    }

    public static final String getJSONFileName(ZROPDSConstants.DsType dsType) {
        UUID randomUUID = UUID.randomUUID();
        return AgentConfig.SERVER_HOME + dsType + File.separator + randomUUID + DOTJSON;
    }

    public static final String getCSVFileDir(ZROPDSConstants.DsType dsType) {
        return AgentConfig.SERVER_HOME + dsType;
    }

    public static final String getFileDir(String dirname) {
        return AgentConfig.SERVER_HOME + dirname;
    }
}

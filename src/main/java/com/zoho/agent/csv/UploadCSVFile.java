/*
 * Holds what one CSV upload needs: the target credential, the file, a delete-after-upload flag
 * that defaults to false, and an import parameter map seeded from the credential's import
 * parameters. CSVUpload reads table, database and owner from the credential and the import type
 * from the map. getImportParams hands out the live map, so edits made by callers or by CSVUpload
 * persist on this object.
 */
package com.zoho.agent.csv;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.util.AgentTaskUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadCSVFile implements LocalDatabaseErrorCodes {
    private File file = null;
    private Map<String, String> overriddenParams = new HashMap<>();
    private ZRCredential zrCredential;
    private boolean deleteFile = false;

    public UploadCSVFile(ZRCredential zrCredential) {
        AgentTaskUtil.nullValidate(zrCredential);
        this.zrCredential = zrCredential;
        // Entries are copied at construction, so later changes to the credential's parameters are
        // not seen here.
        overriddenParams.putAll(zrCredential.getImportParams());
    }

    public void setFile(File f) {
        AgentTaskUtil.nullValidate(f);
        // File.length is 0 for a missing file as well as an empty one, so both are rejected.
        if (isEmptyFile(f)) {
            throw new ZRAgentException(CSV_FILE_GENERATION_ERROR, new Object[]{f.getName()}, null);
        }
        this.file = f;
    }

    public File getFileObject() {
        return this.file;
    }

    public void setOverriddenParams(String keys, String value) {
        AgentTaskUtil.stringValidate(keys);
        AgentTaskUtil.stringValidate(value);
        this.overriddenParams.put(keys, value);
    }

    public Map<String, String> getImportParams() {
        return this.overriddenParams;
    }

    public void setMap(Map<String, String> importParams) {
        // Overwrites existing keys without the validation that setOverriddenParams applies.
        this.overriddenParams.putAll(importParams);
    }

    private String getOverriddenParms(String key) {
        AgentTaskUtil.stringValidate(key);
        return overriddenParams.get(key);
    }

    public boolean isEmptyFile(File f) {
        if (f.length() > 0) {
            return false;
        } else {
            return true;
        }
    }

    public String getDbOwnerMailId() {
        return zrCredential.getDbOwnerEmailId();
    }

    public String getTableName() {
        return zrCredential.getTableName();
    }

    public String getDatabaseName() {
        return zrCredential.getDataBaseName();
    }

    public String getImportType() {
        // Null when ZOHO_IMPORT_TYPE was never supplied.
        return getOverriddenParms("ZOHO_IMPORT_TYPE");
    }

    public void setDeleteFileStatus(boolean status) {
        this.deleteFile = status;
    }

    public boolean getDeleteFileStatus() {
        return this.deleteFile;
    }

    public String getZRUrl() {
        return zrCredential.getZRURL();
    }
}

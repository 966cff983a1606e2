/*
 * Declares the file operations an eDiscovery agent uses to read, write, list and delete files in
 * its store, plus an integration folder; loadFileStore in the handler supplies
 * EDiscoveryFileAPIImpl as the implementation.
 */
package com.zoho.accounts.ediscovery.agent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The interface can be extended for performing file read and write operations
 *
 */
public interface EDiscoveryFileAPI {

    InputStream getFile(String fileName) throws Exception;

    void addFile(String fileName, byte[] content, boolean useTemp) throws Exception;

    void addFile(String fileName, InputStream content, boolean useTemp) throws Exception;

    /**
     * Unlike the other addFile overloads, this one takes no content and returns a stream for the
     * caller to write the file's bytes into.
     */
    OutputStream addFile(String fileName, boolean useTemp) throws Exception;

    boolean isFileExists(String fileName) throws Exception;

    List<String> listAllFiles() throws Exception;

    List<String> listFiles(String filter) throws Exception;

    public void deleteFolder(String fileName) throws Exception;

    public void deleteFiles(List<String> files) throws Exception;
    
    public InputStream getFileFromIntegrationFolder(String fileName) throws Exception;
    
    public OutputStream addFileToIntegrationFolder(String fileName) throws Exception;

}

package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * User can write data to multiple zip files using MultiZipOutputStream.
 * <p>
 * normal zip output stream output contract
 * <pre>
 * ZipOutputStream zos // create new object here
 * zos.putNextEntry(zipEntry);
 * // write file content
 * zos.closeEntry(); // if want to close current entry 
 * zos.finish(); // completes write operation
 * zos.close(); // closes should be called after to release resource
 * </pre>
 * - In Multi-Zip it will create multiple zip files and roll over to new files
 * when the size limit is reached.
 */
public class MultiZipOutputStream extends OutputStream {

    private static final Logger LOGGER = Logger.getLogger(MultiZipOutputStream.class.getName());

    private ZipOutputStream zos;
    private ZipEntry zipEntry;
    private String baseName;
    private EDiscoveryFileAPI fileAPI;
    private int currentFileIndex = 1;
    private String currentZipName;
    private long currentWrittenSize;
    private long sizeLimit;
    private int entryCount;
    /**
     * Always true, so starting at an existing index replaces that zip file.
     */
    private boolean overWrite = true;

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    /**
     * @return the current zip entry that stream pointer is standing on
     */
    public ZipEntry getCurrentZipEntry() {
        return zipEntry;
    }

    /**
     * Initialize multiZipOutputStream for writing contents to multiple zip
     * stream
     *
     * @param baseZipName base name of the zip files. It will be created as
     * baseFileName_1.zip, baseFileName_2.zip ...
     * @param fileAPI fileAPI for accessing file storage
     * @param sizeLimit size limit for the zip file
     * @param startIndex zip file index where it need to start or resume record
     * keeping
     * @throws Exception error on zip file operations
     */
    public MultiZipOutputStream(String baseZipName, EDiscoveryFileAPI fileAPI, long sizeLimit, int startIndex) throws Exception {
        this.baseName = baseZipName;
        this.fileAPI = fileAPI;
        this.sizeLimit = sizeLimit;
        if (startIndex < 1) {
            throw new IllegalArgumentException("invalid file index :" + startIndex);
        }
        this.currentFileIndex = startIndex;
        this.currentZipName = baseName + "_" + this.currentFileIndex + ".zip";
        initZipOutputStream();
    }

    /**
     * increments file index and rotates a new zip file
     *
     * @throws Exception error on file access or saving
     */
    private void rotateZipFile() throws Exception {
        currentZipName = baseName + "_" + ++currentFileIndex + ".zip";
        initZipOutputStream();
    }

    /**
     * initializing the ZipOutputStream for given zip fileName in current
     * fileIndex
     *
     * @throws Exception
     */
    private void initZipOutputStream() throws Exception {
        OutputStream out = fileAPI.addFile(currentZipName,overWrite);
        currentWrittenSize = 0;
        entryCount = 0;
        this.zos = new ZipOutputStream(out);
    }

    /**
     * this method add a file to the zip stream with inner path specified
     *
     * @param filePath inner path of zip file that it should be stored
     * @param in file inputstream that need to add to zip
     * @return byte count of written data
     * @throws Exception
     */
    public long addFile(String filePath, InputStream in) throws Exception {
        startFile(filePath);
        long size;
        try (BufferedInputStream bin = new BufferedInputStream(in);) {
            size = EDUtil.copyStream(bin, this);  
        }
        completeFile();
        return size;
    }

    /**
     * start file to process to the zip with inner path specified
     *
     * @param filePath inner path of the zip file
     * @throws Exception
     */
    private void startFile(String filePath) throws Exception {
        if (isRotateNeeded()) { //Cond for rotate a zip -> [size limit reached] [entry count limit reached]
            completeZip();
            rotateZipFile();
        }
        zipEntry = new ZipEntry(filePath);
        zos.putNextEntry(zipEntry);
        ++entryCount;
    }

    private boolean isRotateNeeded() {
        // Rotation is checked only before a new entry starts, so a single large entry can push a
        // zip past sizeLimit.
        return currentWrittenSize >= sizeLimit || entryCount >= 655535; //NO I18N
    }

    /**
     * completes the currently standing processing file
     *
     * @throws IOException error on zip write
     */
    private void completeFile() throws IOException {
        zos.closeEntry();
        // The compressed size is known only after closeEntry, so the size limit is measured in
        // compressed bytes.
        currentWrittenSize += getCurrentZipEntry().getCompressedSize();
    }

    @Override
    public void write(int b) throws IOException {
        zos.write(b);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        zos.write(bytes, offset, length);
    }

    /**
     * completes current processing zip.
     *
     * @throws IOException error on zip write
     */
    private void completeZip() throws IOException {
        zos.finish();
        zos.close();
        zos = null;
        LOGGER.log(Level.INFO, "@@@ED_Agent DCMZipOutputStream of {0} is completed", currentZipName);
    }

    @Override
    public void close() throws IOException {
        if (this.zos != null) {
            completeZip();
        }
    }
}

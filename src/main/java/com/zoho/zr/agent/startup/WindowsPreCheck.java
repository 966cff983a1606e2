/*
 * Windows startup checks that edit conf/wrapper.conf and the bundled JRE, each reporting whether a
 * restart is needed. updateHeapMemory merges a staged wrapper_temp.conf into wrapper.conf and
 * raises wrapper.java.maxmemory when the running heap implies a larger value. postJreUpdateAction
 * installs a new JRE from jre.zip over two starts: the first start unpacks it to jre1 and points
 * wrapper.java.command there, and a later start running from jre1 copies it over jre and points
 * the command back. moveConfFiles relocates the files listed in conf/moveConfFiles.json.
 * Line-based edits are written to conf/temp_wrapper.conf, which then replaces the target file.
 */
package com.zoho.zr.agent.startup;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class WindowsPreCheck extends StarterPreCheck {
    /**
     * Lines whose trimmed text starts with this character are left untouched by the line rewrites.
     */
    static char commentChar = '#';
    /**
     * updateValue splits a line on this character and treats the part after the first occurrence
     * as the number.
     */
    static char assignChar = '=';

    @Override
    boolean updateHeapMemory() {
        File file = new File("." + File.separator + "conf" + File.separator + "wrapper_temp.conf");
        File actualFile = new File("." + File.separator + "conf" + File.separator + "wrapper.conf");
        long currentHeapMemory;
        if (file.exists()) {
            EUMLog.log("AGENT", "Updating the heap memory for windows");
            // Scales the JVM's maximum heap in MB by 100/89, dividing by 89 in integer arithmetic
            // before multiplying: a maximum of 900 MB gives 900/89 = 10, then 1000.
            currentHeapMemory = Double.valueOf((Runtime.getRuntime().maxMemory() / (1024 * 1024) / 89) * 100).longValue();
            Properties tmpProp = new Properties();
            try (FileInputStream tempConfig = new FileInputStream(file);) {
                tmpProp.load(tempConfig);

                long tempValue = Integer.parseInt(tmpProp.getProperty("wrapper.java.maxmemory", "1024"));

                // When the staged value is below the computed one, wrapper.conf is rebuilt from
                // the staged lines with a raised maxmemory; otherwise the staged file becomes
                // wrapper.conf unchanged.
                if (tempValue < currentHeapMemory) {
                    updateHeapMemoryInWrapperFile(currentHeapMemory, file);
                } else {
                    // Closes the stream first so the staged file is not held open during the
                    // rename.
                    tempConfig.close();
                    if (actualFile.exists()) {
                        actualFile.delete();
                    }

                    file.renameTo(actualFile);
                }
                // needRestart is set on either branch; if parsing or copying throws, it is not set
                // here and the staged file is kept.
                needRestart = true;
            } catch (Exception ex) {
                EUMLog.log("AGENT", "Error occured for updating the heap memory for windows");
            }
        }

        // Removes the staged file after an update; after the rename branch the file is already
        // gone.
        if (needRestart) {
            EUMLog.log("AGENT", "Deleting the temp wrapper file");
            file.delete();
        }

        return needRestart;
    }


    @Override
    boolean postJreUpdateAction() throws Exception {
        File jreZip = new File("." + File.separator + "jre.zip");

        File confFile = new File("." + File.separator + "conf" + File.separator + "wrapper.conf");


        // Backslashes must be escaped in the regex replacement
        String fileSeparator = File.separator;
        fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;
        // On Windows this yields .\jre\bin\javaw and .\jre1\jre\bin\javaw, and updateJrePath swaps
        // these two strings in the wrapper.java.command line.
        String winJrePath = ".,jre,bin,javaw".replaceAll(",", fileSeparator);
        String winJre1Path = ".,jre1,jre,bin,javaw".replaceAll(",", fileSeparator);

        // Canonical paths are compared so that different relative or absolute forms of the same
        // jre1/jre directory still match.
        boolean runningFromJre1 = new File(System.getProperty("java.home")).getCanonicalFile()
                .equals(new File("." + File.separator + "jre1" + File.separator + "jre").getCanonicalFile());

        // Second start: the agent runs from jre1/jre, so the old jre is replaced by a copy of it
        // and the command is pointed back at jre.
        if (runningFromJre1 && new File("." + File.separator + "jre1").exists() && jreZip.exists()) {
            updateJrePath(confFile, "wrapper.java.command", winJrePath, winJre1Path);
            // Delete old JRE
            try {
                FileUtils.deleteDirectory(new File("." + File.separator + "jre"));
                EUMLog.log("AGENT", "Deleted the old  JRE");
                FileUtils.copyDirectory(new File("." + File.separator + "jre1" + File.separator + "jre"), new File("." + File.separator + "jre"));
                EUMLog.log("AGENT", "Moved the latest jre to JRE folder");
                updateJrePath(confFile, "wrapper.java.command", winJre1Path, winJrePath);

                if (jreZip.exists()) {
                    FileUtils.forceDelete(jreZip);
                }

                // On a copy or delete failure the error is logged and execution falls through;
                // because runningFromJre1 is true, the next branch is skipped and false is
                // returned.
                return Boolean.TRUE;
            } catch (Exception ex) {
                EUMLog.log("AGENT", "Error in deleting the JRE : " + ex.getMessage());
            }
        }

        // First start: jre1 is cleared, jre.zip is unpacked into it, the command is switched to
        // jre1, and true requests a restart onto the new JRE.
        if (jreZip.exists() && !runningFromJre1) {
            FileUtils.deleteDirectory(new File("." + File.separator + "jre1"));
            ProbeUpdator.extractFiles("." + File.separator + "jre.zip", "./jre1");
            updateJrePath(confFile, "wrapper.java.command", winJrePath, winJre1Path);
            EUMLog.log("AGENT", "Unzipped the jre to jre1 location");
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Only non-comment lines containing key are changed, and in them every literal occurrence of
     * actualValue is replaced; the rewritten temp_wrapper.conf then replaces the file.
     */
    private void updateJrePath(File file, String key, String actualValue, String valueToReplace) throws Exception {
        File tempFile = new File("." + File.separator + "conf" + File.separator + "temp_wrapper.conf");
        try (BufferedReader br = new BufferedReader(new FileReader(file));
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().contains(key) && !line.trim().startsWith(String.valueOf(commentChar))) {
                    writeLineToFile(bw, line.replace(actualValue, valueToReplace));
                    continue;
                }
                writeLineToFile(bw, line);
            }
        }
        file.delete();
        tempFile.renameTo(file);
    }

    @Override
    boolean moveConfFiles() {
        boolean restartRequired = Boolean.FALSE;
        File moveFile = new File("." + File.separator + "conf" + File.separator + "moveConfFiles.json");
        if (moveFile.exists()) {
            try {
                JSONParser parser = new JSONParser();

                // Expects a JSON array of objects whose from and to paths are relative to the
                // working directory, with commas standing for separators, such as conf,a.conf.
                JSONArray data = (JSONArray) parser.parse(new FileReader(moveFile));

                for (Object values : data) {
                    JSONObject value = (JSONObject) values;
                    String fileSeparator = File.separator;
                    fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;
                    String fromPath = "." + File.separator + String.valueOf(value.get("from")).replaceAll(",", fileSeparator);
                    String toPath = "." + File.separator + String.valueOf(value.get("to")).replaceAll(",", fileSeparator);

                    if (new File(fromPath).exists()) {
                        // Copying with replace and then deleting the source acts as a move that
                        // overwrites an existing destination.
                        Files.copy(Paths.get(fromPath), Paths.get(toPath), StandardCopyOption.REPLACE_EXISTING);
                        EUMLog.log("AGENT", "Moved the file - " + fromPath + " to " + toPath);
                        FileUtils.forceDelete(new File(fromPath));
                        // One moved file is enough to request a restart; an exception stops the
                        // remaining entries but keeps the flag set by earlier moves.
                        restartRequired = Boolean.TRUE;
                    }
                }

            } catch (Exception ex) {
                EUMLog.log("AGENT", "Error occurred while moving the conf files " + ex.getMessage());
            }
            return restartRequired;
        } else {
            return Boolean.FALSE;
        }
    }


    /**
     * The target wrapper.conf and the temp_wrapper.conf path are fixed; only the file to read the
     * lines from is passed in.
     */
    private void updateHeapMemoryInWrapperFile(long heapMry, File file) throws IOException {
        File actualFile = new File("." + File.separator + "conf" + File.separator + "wrapper.conf");
        File tempFile = new File("." + File.separator + "conf" + File.separator + "temp_wrapper.conf");
        // Output is built from the temp file's lines and replaces wrapper.conf once complete.
        try (BufferedReader br = new BufferedReader(new FileReader(file));
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().contains("wrapper.java.maxmemory") && !line.trim().startsWith(String.valueOf(commentChar))) {
                    writeLineToFile(bw, updateValue(line, heapMry));
                    continue;
                }
                writeLineToFile(bw, line);
            }
        }
        actualFile.delete();
        tempFile.renameTo(actualFile);
    }

    private void writeLineToFile(BufferedWriter bw, String line) throws IOException {
        bw.write(line);
        bw.newLine();
    }

    private String updateValue(String data, long actualHeapMemory) {
        String[] dataArr = data.split(String.valueOf(assignChar));
        // Keeps the text before the first '=' and rewrites the value, so
        // wrapper.java.maxmemory=512 with 1000 becomes wrapper.java.maxmemory=1000.
        return dataArr[0] + assignChar + getHeapMemory(dataArr[1], actualHeapMemory);
    }

    private long getHeapMemory(String data, long actualHeapMemory) {
        // Returns the larger of the existing value and the computed one, so this path never lowers
        // the heap setting.
        return (Long.parseLong(data) > actualHeapMemory) ? Long.parseLong(data) : actualHeapMemory;
    }
}

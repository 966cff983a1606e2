/*
 * Applies a downloaded Linux/Mac update. postUpdateAction runs installPackage, which unpacks the
 * patch archive and then rewrites the start script, and then calls restart. If any step throws,
 * modules.conf is restored from the failure folder and the exception is rethrown. All paths are
 * built from the eum.home system property, while both extractFiles calls target ".", the process
 * working directory.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.util.EUMLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class LinuxUpdateHandler extends ProbeUpdator implements PostUpdateAction {

    /**
     * This is null if eum.home is unset, in which case every path below starts with the text null.
     */
    String filePath = System.getProperty("eum.home");

    String postUpdateFolder = "postUpdateFolder";

    String postUpdateZip = "postUpdate.zip";

    String linuxStarterFile = "StartServer.sh";

    String updateAgentFile="UpdateAgent.sh";

    String linuxPatch = "patch_linux.zip";

    String startServerZip = "startServerZip.zip";

    String postUpdateFailureFolder = "postUpdateFailure";

    String confFolder = "conf";

    String modulesConfFile = "modules.conf";

    @Override
    public void postUpdateAction() throws Exception {
        try {
            installPackage();
            restart();
        } catch (Exception e) {
            postUpdateFailureAction();
            throw e;
        }
    }

    @Override
    public void installPackage() throws Exception {
        extractZipFile();
        updateStartServerFile();
    }

    @Override
    public void restart() {
        EUMLog.log("AGENT", "Restarting after the post installer");
        // This method only logs; the restart itself is done by the inherited updateLinuxAgent.
        updateLinuxAgent();
    }

    @Override
    public void postUpdateFailureAction() throws IOException {
        EUMLog.log("AGENT", "Post Update Failure Action has started");
        deleteIfFileExists(filePath + File.separator + confFolder + File.separator + modulesConfFile);
        // Files.move without options throws if the target exists, so the live modules.conf is
        // deleted first. The failure folder must already hold a copy, or this move throws.
        Files.move(Paths.get(filePath + File.separator + postUpdateFailureFolder + File.separator + modulesConfFile), Paths.get(filePath + File.separator + confFolder + File.separator + modulesConfFile));
    }

    void extractZipFile() throws IOException, InterruptedException {
        deleteIfFileExists(filePath + File.separator + postUpdateZip);
        // The same delete-then-move pattern applies here: the patch archive is renamed into
        // eum.home as postUpdate.zip, unpacked after a two-second pause, then removed.
        Files.move(Paths.get(filePath + File.separator + postUpdateFolder + File.separator + linuxPatch), Paths.get(filePath + File.separator + postUpdateZip));
        EUMLog.log("AGENT", "Extracting the post installer zip file");
        Thread.sleep(2000);
        extractFiles(filePath + File.separator + postUpdateZip, ".");
        deleteIfFileExists(filePath + File.separator + postUpdateZip);
    }

    void updateStartServerFile() throws IOException, InterruptedException {
        BufferedReader br = new BufferedReader(new java.io.FileReader(filePath + File.separator + linuxStarterFile));
        String line = br.readLine();
        File file = new File(filePath + File.separator + postUpdateFolder + File.separator + linuxStarterFile);
        if(file.exists()) {
            file.delete();
        }
        // Append mode has no effect on old content because any stale copy was deleted just above.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        try {
            while (line != null) {
                // Every occurrence of the start script's name on a line is swapped for the update
                // script's name, so a line running StartServer.sh becomes one running
                // UpdateAgent.sh. Other lines are copied unchanged.
                if (line.contains(linuxStarterFile)) {
                    line = line.replace(linuxStarterFile, updateAgentFile);
                }
                pw.println(line);
                line = br.readLine();
            }
        } finally {
            pw.close();
            br.close();
        }
        String sourceFile = filePath + File.separator + postUpdateFolder + File.separator + linuxStarterFile;

        // The rewritten script becomes the single entry of startServerZip.zip, which is then moved
        // into eum.home and unpacked with extractFiles like the patch archive.
        FileOutputStream fos = new FileOutputStream(filePath + File.separator + postUpdateFolder + File.separator + startServerZip);
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        File fileToZip = new File(sourceFile);
        FileInputStream fis = new FileInputStream(fileToZip);
        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
        try {
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        }finally {
            zipOut.close();
            fis.close();
            fos.close();
        }
        deleteIfFileExists(filePath + File.separator + startServerZip);
        Files.move(Paths.get(filePath + File.separator + postUpdateFolder + File.separator + startServerZip), Paths.get(filePath + File.separator + startServerZip));
        extractFiles(filePath + File.separator + startServerZip, ".");
        Thread.sleep(2000);
        // Both the temporary script copy and the archive are removed after a two-second pause.
        deleteIfFileExists(filePath + File.separator + postUpdateFolder + File.separator + linuxStarterFile);
        deleteIfFileExists(filePath + File.separator + startServerZip);
    }

}

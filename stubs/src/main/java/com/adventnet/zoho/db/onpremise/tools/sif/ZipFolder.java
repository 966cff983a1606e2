// Stand-in for the on-premise support tools' folder zipper (com.adventnet.zoho.db.onpremise.tools.sif,
// owned by the columnar part): only the members the launcher's data packaging calls. Zips a folder
// into a file with java.util.zip, entry names relative to the folder.
package com.adventnet.zoho.db.onpremise.tools.sif;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFolder {

    private final File folder;
    private final ZipOutputStream out;

    public ZipFolder(String folderName, String zipFileName) throws IOException {
        folder = new File(folderName);
        out = new ZipOutputStream(new FileOutputStream(zipFileName));
    }

    public void zip() throws IOException {
        add(folder, "");
    }

    private void add(File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a folder : " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                out.closeEntry();
                add(file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    public void closeAll() throws IOException {
        out.close();
    }
}

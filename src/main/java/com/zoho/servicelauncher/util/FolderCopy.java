package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Copies the files of a folder into another, leaving out the files whose names end with one of
 * the given extensions.
 */
public class FolderCopy {

    /**
     * With recursive the sub folders are copied too, else only the files directly in the folder.
     */
    public static void copyDir(String sourceDir, String targetDir, boolean recursive, List<String> excludedExtensions) throws IOException {
        // listFiles gives null for a non-folder or when the folder can not be read.
        File[] files = new File(sourceDir).listFiles();
        if (files == null) {
            throw new IOException("Not a folder : " + sourceDir);
        }
        // The target is created even when nothing gets copied.
        new File(targetDir).mkdirs();
        for (File file : files) {
            String target = targetDir + File.separator + file.getName();
            if (file.isDirectory()) {
                // Without recursive, sub folders are neither copied nor created.
                if (recursive) {
                    copyDir(file.getPath(), target, true, excludedExtensions);
                }
            } else if (!isExcluded(file.getName(), excludedExtensions)) {
                Util.copyFile(file.getPath(), target);
            }
        }
    }

    private static boolean isExcluded(String name, List<String> excludedExtensions) {
        // A null list excludes nothing.
        if (excludedExtensions != null) {
            for (String extension : excludedExtensions) {
                // A plain, case-sensitive suffix test: ".jar" excludes "a.jar", and "jar" would
                // also exclude "ajar".
                if (name.endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }
}

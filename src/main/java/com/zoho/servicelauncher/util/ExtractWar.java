package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a web archive into a folder, as the servlet container would on deploy.
 */
public class ExtractWar {

    private static final Logger LOGGER = Logger.getLogger(ExtractWar.class.getName());

    public static void extract(File warFile, File targetDir) throws IOException {
        LOGGER.log(Level.INFO, "Extracting {0} into {1}", new Object[]{warFile, targetDir});
        try (ZipFile war = new ZipFile(warFile)) {
            Enumeration<? extends ZipEntry> entries = war.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                // Canonical paths resolve "../" and links before comparing, so such an entry is
                // refused before it is written. Path.startsWith compares whole name parts, so
                // /a/bc does not count as under /a/b.
                if (!target.getCanonicalFile().toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry is outside the target folder: " + entry.getName());
                }
                // Entries extracted before a refused one stay on disk.
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Created here because an archive may list a file without its folder entries.
                    target.getParentFile().mkdirs();
                    try (InputStream in = war.getInputStream(entry)) {
                        // Existing files are overwritten.
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}

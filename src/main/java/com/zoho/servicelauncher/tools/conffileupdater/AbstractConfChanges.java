package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the classes named in the classname attribute of ConfFileChanges.xml. A subclass
 * changes one conf file in updateChanges, keeping the original under
 * backupDir/&lt;path&gt;/&lt;name&gt;; revertChanges copies that backup over the file again.
 */
public abstract class AbstractConfChanges
{
    public static Logger logger = Logger.getLogger(AbstractConfChanges.class.getName());

    public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException;

    /**
     * Tells whether the file of the last processed node already holds the change.
     */
    public abstract boolean isNodeUpdated();

    /**
     * Restores productConfHome/&lt;path&gt;/&lt;name&gt; from the copy under backupDir. A missing
     * backup leaves the file as it is.
     */
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        String fileName = node.getName();
        String path = node.getAttribute("path");
        try
        {
            String backupPath = backupDir.getCanonicalPath();
            if(path != null)
            {
                // Splitting on both '/' and the platform separator accepts either in path and
                // drops empty parts, so "conf//a" gives backupDir/conf/a.
                StringTokenizer stok = new StringTokenizer(path, "/" + File.separator);
                while(stok.hasMoreTokens())
                {
                    backupPath = backupPath + File.separator + stok.nextToken();
                }
            }
            File backupFile = new File(backupPath + File.separator + fileName);
            // Unlike the backup path, path is used here as written.
            File confFile = new File(productConfHome.getCanonicalPath() + File.separator + (path == null ? "" : path + File.separator) + fileName);
            if(!backupFile.exists())
            {
                // Level.ALL is the lowest level, so this line is recorded only when the logger is
                // set to ALL.
                logger.log(Level.ALL, "No backup of " + confFile + " in " + backupDir);
                return;
            }
            ConfUtils.copyFile(backupFile.getCanonicalPath(), confFile.getCanonicalPath());
            // The backup is removed once copied, so a second revert finds none and leaves the file
            // as it is. The result of delete is not checked.
            backupFile.delete();
            logger.log(Level.ALL, confFile + " restored from " + backupFile);
        }
        catch(Exception e)
        {
            // Only the message is passed on; the cause and its stack trace are dropped.
            throw new ConfUpgradeException(e.getMessage());
        }
    }
}

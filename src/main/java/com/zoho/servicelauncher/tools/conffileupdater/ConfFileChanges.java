package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the conf file changes of an update once the server starts after it, in the place of
 * the update manager's post-process. The properties are those the update manager hands to
 * UpdateConfChanges.install: home, patchversion and, optionally, filepath and filename of the
 * changes file (default &lt;home&gt;/conf/ConfFileChanges.xml).
 */
public class ConfFileChanges
{
    public static Logger logger = Logger.getLogger(ConfFileChanges.class.getName());

    /**
     * previousBuildNumber is only logged. prop is handed to install unchanged, so it must already
     * hold home and patchversion.
     */
    public void updateChanges(int previousBuildNumber, Properties prop) throws Exception
    {
        logger.log(Level.INFO, "Applying conf file changes of the update from build " + previousBuildNumber + " in " + prop.getProperty("home"));
        new UpdateConfChanges().install(prop);
    }
}

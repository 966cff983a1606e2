/*
 * Makes sure the x64 Visual C++ runtime needed by the bundled Postgres binary is present, and
 * reports the outcome through the process exit code. main first runs postgres.exe --version and
 * exits with 0 at once if that succeeds and checkIfUpdateInstalled finds the runtime's registry
 * key. Otherwise it requires vc_redist.x64.exe in bin, runs WindowsUpdateInstaller.bat through
 * RunAsAdmin.exe, and uses the same registry check to choose between 0 and the failure codes 3, 4,
 * 8 or 9.
 */
package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UCRUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger(UCRUpdateHandler.class.getName());

    /**
     * The SERVER_HOME environment variable takes priority over the server.home property, and
     * either value ends with a separator.
     */
    private static final String SERVER_HOME = (System.getenv( "SERVER_HOME" )!=null)?System.getenv( "SERVER_HOME" )+File.separator:System.getProperty("server.home")+File.separator;
    private static final String BIN_DIR = SERVER_HOME+"bin"+File.separator;

    private static final String VC_UPDATE_FILE = "vc_redist.x64.exe";
    private static final File UPDATE_INSTALLER_BATCH_FILE = new File(BIN_DIR+File.separator+"WindowsUpdateInstaller.bat");
    private static final String ADMIN_EXECUTOR = BIN_DIR+"RunAsAdmin.exe";
    /**
     * The presence of this key is the only signal used to decide that the runtime is installed.
     */
    private static final String VC_REGISTRY_PATH = "Registry::HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64";

    public static void main(String[] args) {
        try
        {
            LOGGER.log(Level.INFO, "Checking if Postgres can start ...");
            Process process = Runtime.getRuntime().exec(new String[]{SERVER_HOME
                                                        + "pgsql"
                                                        + File.separator
                                                        + "bin"
                                                        + File.separator
                                                        + "postgres.exe", "--version"}
            );
            // waitFor must finish first, because exitValue throws while the process is still
            // running.
            process.waitFor();
            LOGGER.log(Level.INFO,"Postgres version check command exited with value {0}", process.exitValue());
            // Both conditions must hold to skip the install, so a working Postgres with no
            // registry key still goes on to the update.
            if (process.exitValue() == 0 && checkIfUpdateInstalled()) // Pgsql working and VC++ also installed
            {
                LOGGER.log(Level.INFO,"Postgres seems to be working and VC++ also seems to be installed already." );
                System.exit(0);
            }
        }
        catch (IOException | InterruptedException exception)
        {
            LOGGER.log(Level.SEVERE, "Exception while executing Postgres version check command. Message :: {0}", exception.getMessage());
        }

        LOGGER.log(Level.INFO, "The user operating system is :: {0}", System.getProperty("os.name"));


        final File updateFile = new File(BIN_DIR+File.separator +VC_UPDATE_FILE);
        LOGGER.log(Level.INFO, "Complete path of update file :: {0}", updateFile.toString());

        if (!updateFile.exists())
        {
            LOGGER.log(Level.INFO, "This setup may need VC++ update., but the update file doesn't exist.");
            // Exit code 3 means the runtime may be missing and there is no installer to run.
            System.exit(3);
        }

        try
        {
            final ProcessBuilder processBuilder = new ProcessBuilder(ADMIN_EXECUTOR, UPDATE_INSTALLER_BATCH_FILE.getCanonicalPath());
            LOGGER.log(Level.INFO, "Installing VC++ update ...");

            Process process = processBuilder.start();
            process.waitFor();
            // A zero exit only shows that the launcher finished, so success is confirmed by
            // polling the registry.
            if (process.exitValue() == 0)
            {
                final long timeLimit = System.currentTimeMillis() + 90 * 1000;
                // The deadline is checked before each 20-second sleep, so checks happen at about
                // 20, 40, 60, 80 and 100 seconds, the last one after the 90-second limit.
                while (System.currentTimeMillis() <= timeLimit) // Poll the installation status until the time limit passes
                {
                    Thread.sleep(20 * 1000);
                    if(checkIfUpdateInstalled())
                    {
                        LOGGER.log(Level.INFO, "The update is required and installed successfully.");
                        System.exit(0);
                    }
                }
                LOGGER.log(Level.SEVERE, "Waiting of 90 seconds wasted. Failed to install VC++ update.");
                System.exit(8);
            }
            else
            {
                // Even when the launcher exits non-zero, the runtime may already be present, so
                // this is treated as success.
                if (checkIfUpdateInstalled())
                {
                    System.exit(0);
                }
                LOGGER.log(Level.SEVERE, "Failed to install VC++ update.", process.exitValue());
                System.exit(9);
            }
        }
        catch (IOException | InterruptedException exception)
        {
            LOGGER.log(Level.SEVERE, "Exception while executing install update command. Message :: {0}", exception.getMessage());
            // The same registry check can still turn an exception into success; otherwise the exit
            // code is 4.
            if (checkIfUpdateInstalled())
            {
                System.exit(0);
            }
            System.exit(4);
        }
    }

    /**
     * Runs PowerShell Test-Path on the registry key and parses the first output line. Only "true"
     * in any letter case gives true; no output, any other text or an exception gives false.
     */
    private static boolean checkIfUpdateInstalled()
    {
        try
        {
            LOGGER.log(Level.INFO,"Checking if the VC++ version is installed ...");
            Process process = Runtime.getRuntime().exec("C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -Command \"Test-Path -Path '"+VC_REGISTRY_PATH+"'");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

           return Boolean.parseBoolean(reader.readLine());
        }
        catch (Exception exception)
        {
           LOGGER.log(Level.SEVERE, "Exception while checking whether the update installed. Message :: {0}", exception.getMessage());
        }
        return false;
    }
}

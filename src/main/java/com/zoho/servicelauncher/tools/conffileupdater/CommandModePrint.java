package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The log stream of the command mode: appends to a file and, when asked, starts each println
 * with a time stamp.
 */
public class CommandModePrint extends PrintStream
{
    private boolean timeStamp = false;

    public CommandModePrint(File logFile) throws FileNotFoundException
    {
        // Opened in append mode, so the output of earlier runs is kept; autoflush flushes on every
        // println.
        super(new FileOutputStream(logFile, true), true);
    }

    public void showTimeStamp(boolean show)
    {
        timeStamp = show;
    }

    public void println(String x)
    {
        // Only calls that reach this overload get the stamp.
        if(timeStamp)
        {
            print(ConfUtils.getTimeStamp());
        }
        super.println(x);
    }
}

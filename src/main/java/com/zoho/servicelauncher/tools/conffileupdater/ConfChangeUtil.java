package com.zoho.servicelauncher.tools.conffileupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Helpers for the line based conf changes.
 */
public class ConfChangeUtil
{
    /**
     * Returns the lines of the file, without line terminators.
     */
    public static Vector getLinesInVector(File file) throws IOException
    {
        Vector lines = new Vector();
        // FileReader decodes with the platform's default charset.
        BufferedReader br = new BufferedReader(new FileReader(file));
        try
        {
            String line = null;
            while((line = br.readLine()) != null)
            {
                lines.addElement(line);
            }
        }
        finally
        {
            // Closed even when a read fails. An empty file gives an empty Vector.
            br.close();
        }
        return lines;
    }
}

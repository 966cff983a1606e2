package com.zoho.columnardb.controller.util;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes to the process console even after System.out has been sent to the log by SysLogStream.
 */
public class ConsoleOut {
    /**
     * Built on the raw stdout descriptor with autoflush, so replacing System.out later never
     * redirects it.
     */
    private static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(Object msg) {
        CONSOLE.println(msg);
    }
}

package com.zoho.columnardb.controller.util;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream set as System.out (INFO) or System.err (SEVERE) that hands each printed line to the log.
 * A line printed while the log itself is writing goes straight to the console.
 */
public class SysLogStream extends PrintStream {
    private static final Logger LOGGER = Logger.getLogger(SysLogStream.class.getName());
    private static final ThreadLocal<Boolean> IN_LOG = ThreadLocal.withInitial(() -> Boolean.FALSE);

    static {
        // The console handler of the root logger is made now, so that it keeps the process's own
        // stderr rather than the stream set after this.
        Logger.getLogger("").getHandlers();
    }

    public SysLogStream(boolean isOut) {
        super(new LineLogger(isOut), true);
    }

    private static class LineLogger extends OutputStream {
        private final boolean isOut;
        private final PrintStream console;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineLogger(boolean isOut) {
            this.isOut = isOut;
            this.console = new PrintStream(new FileOutputStream(isOut ? FileDescriptor.out : FileDescriptor.err), true);
        }

        @Override
        public synchronized void write(int b) {
            // A log handler that writes to System.out or System.err comes back into this stream.
            // Sending its bytes straight to the console stops endless recursion.
            if (IN_LOG.get()) {
                console.write(b);
                return;
            }
            // Bytes are collected until '\n' and decoded as a whole line, so a multibyte UTF-8
            // character split across writes survives. '\r' is dropped so CRLF and LF give the same
            // text.
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                line.write(b);
            }
        }

        private void flushLine() {
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            IN_LOG.set(Boolean.TRUE);
            try {
                LOGGER.log(isOut ? Level.INFO : Level.SEVERE, text);
            } finally {
                IN_LOG.set(Boolean.FALSE);
            }
        }
    }
}

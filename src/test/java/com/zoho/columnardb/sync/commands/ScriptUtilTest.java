/*
 * Runs a shell script through ScriptUtil.executeCommandTask and checks two things: a command that
 * exits non-zero raises a RuntimeException, and the exception's message carries the command's
 * output.
 */
package com.zoho.columnardb.sync.commands;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptUtilTest {

    @Test
    void aCommandsOutputIsReadWhileItRunsAndShownWhenItFails(@TempDir Path dir) throws Exception {
        // The script prints 100000 lines and then exits with status 3. If the output were read
        // only after exit, the pipe would fill and block the script, and the 60-second preemptive
        // timeout would fail the test.
        Path script = Files.writeString(dir.resolve("count.sh"), "seq 1 100000\nexit 3\n");
        RuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () ->
                assertThrows(RuntimeException.class, () -> ScriptUtil.executeCommandTask("/bin/sh " + script)));
        // The last number, framed by newlines, shows that the output reached the message in full,
        // up to its final line.
        assertTrue(e.getMessage().contains("\n100000\n"));
    }
}

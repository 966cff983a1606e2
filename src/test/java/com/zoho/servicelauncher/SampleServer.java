package com.zoho.servicelauncher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A copy of src/main/dist/sample-server, and the tools run on it as a user runs them: a JVM of
 * their own, started in the copy's bin folder (the tools take paths relative to "..").
 */
public class SampleServer {

    public final File home;
    public int exitCode;
    public String output;
    /** The folder the tools run in, under the copy. */
    public String workDir = "bin";

    public SampleServer(Path tempDir) throws IOException {
        // Each test gets its own copy under its temp folder, so runs never share files.
        home = tempDir.resolve("server").toFile();
        FileUtils.copyDirectory(new File("src/main/dist/sample-server"), home);
    }

    public File file(String path) {
        return new File(home, path);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String path, String content) throws IOException {
        File f = file(path);
        // Parent folders are created so files can be written where the copy has none.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main class with -Dserver.home (and server.dir, db.home) pointing at the copy. */
    public SampleServer run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, "-Dserver.dir=" + home, "-Ddb.home=" + new File(home, "pgsql"),
                mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(new File(home, workDir)).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // An inherited SERVER_HOME could point the tools away from the copy; only the -D
        // properties are meant to set it.
        env.remove("SERVER_HOME");
        Process process = pb.start();
        // Reads all output before waiting: with errors merged into it, a full pipe would block the
        // child.
        byte[] out = process.getInputStream().readAllBytes();
        // The wait's result is not checked; if the child is still running, exitValue throws
        // IllegalThreadStateException.
        process.waitFor(60, TimeUnit.SECONDS);
        exitCode = process.exitValue();
        output = new String(out, StandardCharsets.UTF_8);
        return this;
    }
}

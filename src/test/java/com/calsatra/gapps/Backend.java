package com.calsatra.gapps;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** Starts the back-end stand-in (stubs/server) for the tests, and reads what it recorded. */
public final class Backend {
    /**
     * State folder passed to the server as its argument; usageLog reads the server's records from
     * here.
     */
    public static final Path STATE = Paths.get("target", "backend");
    /**
     * Folder the server serves files from; BackendJobsTest writes extra version files into its
     * config subfolder.
     */
    public static final Path FILES = Paths.get("stubs", "server", "files");
    /**
     * Set only when this class launched the server; it is null when none was launched and again
     * after stop.
     */
    private static Process process;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        // Both ports must answer; a server on only one of them leads to a new launch.
        if (listening(443) && listening(80)) {
            return;
        }
        // The server runs on the same JVM installation as the tests, started in source-file mode
        // from its .java path.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/server/BackendServer.java", STATE.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/backend-stand-in.log")).start();
        Process started = process;
        // The hook holds this exact process, so it is destroyed when the test JVM exits even if
        // stop() or a later start() has changed the field.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls every 100 ms for up to 60 s; a dead process or the deadline ends the wait with an
        // exception rather than a hang.
        long end = System.currentTimeMillis() + 60000;
        while (!(listening(443) && listening(80))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the back-end stand-in did not start: see target/backend-stand-in.log");
            }
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in that the tests started, so that requests to it fail. */
    public static synchronized void stop() {
        // A server on 443 that this class did not launch can't be stopped from here, and requests
        // meant to fail would still succeed, so stop throws instead.
        if (process == null && listening(443)) {
            throw new IllegalStateException("a back-end stand-in that the tests did not start is listening: stop it first");
        }
        if (process != null) {
            process.destroy();
            try {
                // Waiting for exit means the process is gone before the caller sends requests that
                // are meant to fail.
                process.waitFor();
            } catch (InterruptedException e) {
                // An interrupt is kept by restoring the flag, and the field is still cleared.
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // A 200 ms connect timeout keeps each poll short; any IOException, whether refused or
            // timed out, counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The usage log lines the stand-in holds. */
    public static List<String> usageLog() throws IOException {
        Path log = STATE.resolve("usage-log.jsonl");
        // Before the server has logged anything the file is absent, and that reads as an empty
        // list.
        return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : Collections.emptyList();
    }
}

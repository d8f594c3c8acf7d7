/*
 * Starts the Python test server as a child process and learns its address from the first line it
 * prints. The rest of its output keeps going into log from a background thread. total() asks the
 * running server for its record count, and close() kills the process.
 */
package com.talnerix.pro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Test helper: runs stubs/server.py on a free loopback port and keeps the lines it prints. */
public final class Stub implements AutoCloseable {
    public final String url;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Process p;

    public Stub(String... accounts) throws Exception {
        // Port 0 leaves the port choice to the server, so the URL has to be parsed from its
        // output.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/server.py", "--port", "0"));
        for (String a : accounts) { cmd.add("--account"); cmd.add(a); }
        // Merging stderr into stdout lets one reader see every line, errors included.
        p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line, which is expected to start with
        // "listening on ".
        url = in.readLine().replace("listening on ", "");
        Thread t = new Thread(() -> {
            try { for (String l; (l = in.readLine()) != null; ) log.add(l); } catch (Exception ignored) {}
        });
        // A daemon thread never keeps the JVM alive; the loop ends once the process closes its
        // output and readLine returns null.
        t.setDaemon(true);
        t.start();
    }

    /** How many records the stand-in holds (an empty upload answers with the total). */
    public int total() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/upload").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write("{\"records\":[]}".getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("total");
    }

    @Override public void close() { p.destroy(); }
}

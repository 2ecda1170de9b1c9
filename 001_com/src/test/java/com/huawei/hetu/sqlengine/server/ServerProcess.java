/*
 * Runs the server's main class in a separate JVM for tests. The constructor writes a properties
 * file of loopback and port-range defaults, which the caller's values can override. It then
 * launches the child with that file and blocks until a background thread sees the startup marker
 * in the merged stdout and stderr, or the stream ends. Tests read the captured log through
 * isStarted, assertStartFailed, find and listener, and close stops the child and deletes the file.
 * The static helpers send a GET with an optional X-Echo header, run a command to completion, and
 * bind a range of local ports.
 */
package com.huawei.hetu.sqlengine.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server start run in a child JVM on a configuration file of its own, with its log captured.
 */
public final class ServerProcess
        implements AutoCloseable
{
    /**
     * Uses the surefire.test.class.path property when it is set and this JVM's own class path
     * otherwise, so the child can load the same classes.
     */
    public static final String CLASS_PATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    /**
     * The bin directory of the running JDK, so child JVMs and tools run by tests come from the
     * same installation.
     */
    public static final String JAVA_BIN = Paths.get(System.getProperty("java.home"), "bin").toString();
    /**
     * Log text that marks a successful start; the reader thread looks for it within each line, the
     * status checks anywhere in the log.
     */
    private static final String STARTED = "SERVER STARTED";

    private final File configFile;
    private final Process process;
    /**
     * Written by the reader thread and read by the test thread; StringBuffer's methods are
     * synchronized.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * Opened once by whichever comes first: the startup marker or the end of the child's output.
     */
    private final CountDownLatch startedOrExited = new CountDownLatch(1);

    public ServerProcess(Map<String, String> properties, Map<String, String> environment)
            throws Exception
    {
        Properties config = new Properties();
        // Defaults bind to loopback, switch off the admin and log settings, and ask for port 0
        // with a range of 18080 to 18083; the caller's properties are put in afterwards, so any
        // key they repeat replaces the default.
        config.putAll(Map.of("node.environment", "test", "node.internal-address", "127.0.0.1", "node.bind-ip", "127.0.0.1",
                "http-server.admin.enabled", "false", "http-server.log.enabled", "false", "http-server.http.port", "0",
                "http-server.http.min-port", "18080", "http-server.http.max-port", "18083"));
        config.putAll(properties);
        configFile = File.createTempFile("server-test-", ".properties");
        try (OutputStream out = new FileOutputStream(configFile)) {
            config.store(out, null);
        }
        // The child finds its configuration through the config system property.
        ProcessBuilder builder = new ProcessBuilder(JAVA_BIN + "/java", "-Dconfig=" + configFile, "-cp", CLASS_PATH, ServerMain.class.getName());
        builder.environment().putAll(environment);
        // Merging stderr into stdout lets one thread capture the whole log and drain both streams.
        process = builder.redirectErrorStream(true).start();
        // Kills the child if the test JVM exits without close being called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    output.append(line).append('\n');
                    if (line.contains(STARTED)) {
                        startedOrExited.countDown();
                    }
                }
            }
            catch (IOException ignored) {
            }
            // Also reached after a read error or when the child exits without the marker, so the
            // constructor's wait ends early; a second countDown after the marker has no effect.
            startedOrExited.countDown();
        });
        // As a daemon, this thread cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits at most 60 seconds and discards whether the latch opened; callers judge the
        // outcome with isStarted or assertStartFailed.
        startedOrExited.await(60, TimeUnit.SECONDS);
    }

    public boolean isStarted()
    {
        // False if the child printed the marker and then died.
        return process.isAlive() && output.indexOf(STARTED) >= 0;
    }

    public String assertStartFailed()
            throws InterruptedException
    {
        // Fails if the child is still running after 30 seconds, before exitValue is read.
        assertTrue("server did not exit", process.waitFor(30, TimeUnit.SECONDS));
        // Requires a non-zero exit code and no startup marker, with the full log as the failure
        // message.
        assertTrue(output(), process.exitValue() != 0 && output.indexOf(STARTED) < 0);
        return output();
    }

    public String find(String regex)
    {
        // Searches the whole log captured so far and returns group 1 of the first match, or null;
        // the regex must contain a capturing group.
        Matcher matcher = Pattern.compile(regex).matcher(output);
        return matcher.find() ? matcher.group(1) : null;
    }

    public URI listener(String name)
    {
        return URI.create(find(name + " listener: (\\S+)"));
    }

    public String output()
    {
        return output.toString();
    }

    @Override
    public void close()
            throws InterruptedException
    {
        // Asks the child to stop first, waits up to 20 seconds, and only then kills it and waits
        // up to 10 more.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        configFile.delete();
    }

    public static HttpResponse<String> get(HttpClient client, URI uri, String header)
            throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10));
        if (header != null) {
            request.header("X-Echo", header);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Runs a command to its end and returns what it printed.
     */
    public static String run(Map<String, String> environment, String... command)
            throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe;
        // trimming drops the trailing newline.
        String printed = new String(process.getInputStream().readAllBytes(), UTF_8).trim();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // A non-zero exit fails with the command's output as the message.
        assertEquals(printed, 0, process.exitValue());
        return printed;
    }

    public static AutoCloseable holdPorts(int from, int to)
            throws IOException
    {
        List<ServerSocket> sockets = new ArrayList<>();
        for (int port = from; port <= to; port++) {
            // Binds every port from 'from' to 'to' inclusive on loopback; 18080 to 18083 gives
            // four sockets.
            sockets.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        }
        return () -> {
            for (ServerSocket socket : sockets) {
                socket.close();
            }
        };
    }
}

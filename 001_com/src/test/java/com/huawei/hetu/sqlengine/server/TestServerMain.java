/*
 * Starts the server in a child JVM under three port settings and checks the logged HTTP listener,
 * an echo request, or the startup failure.
 */
package com.huawei.hetu.sqlengine.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.Map;

import org.junit.Test;

import static com.huawei.hetu.sqlengine.server.ServerProcess.get;
import static com.huawei.hetu.sqlengine.server.ServerProcess.holdPorts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestServerMain
{
    /**
     * ServerProcess's own configuration sets http port 0 with the range 18080 to 18083.
     */
    @Test(timeout = 120_000)
    public void testListensOnPortInRange()
            throws Exception
    {
        // No overrides, so the defaults of port 0 and range 18080 to 18083 apply.
        try (ServerProcess server = new ServerProcess(Map.of(), Map.of())) {
            assertTrue(server.output(), server.isStarted());
            URI uri = server.listener("http");
            assertTrue(uri.toString(), uri.getPort() >= 18080 && uri.getPort() <= 18083);
            // A 200 from the echo endpoint shows the logged port is the one actually serving.
            assertEquals(200, get(HttpClient.newHttpClient(), uri.resolve("/v1/echo?value=hi"), null).statusCode());
        }
    }

    @Test(timeout = 120_000)
    public void testFixedPortBindsThatPort()
            throws Exception
    {
        // Port 18082 lies outside the 18080 to 18081 range, so binding exactly 18082 shows that a
        // fixed port takes precedence over the range.
        Map<String, String> config = Map.of(
                "http-server.http.port", "18082",
                "http-server.http.min-port", "18080",
                "http-server.http.max-port", "18081");
        try (ServerProcess server = new ServerProcess(config, Map.of())) {
            assertTrue(server.output(), server.isStarted());
            assertEquals(URI.create("http://127.0.0.1:18082"), server.listener("http"));
            assertEquals(200, get(HttpClient.newHttpClient(), URI.create("http://127.0.0.1:18082/v1/echo"), null).statusCode());
        }
    }

    @Test(timeout = 120_000)
    public void testNoFreePortInRangeFailsStartup()
            throws Exception
    {
        // All four range ports are bound before the server starts; resources close in reverse
        // order, so the server is stopped before the ports are released.
        try (AutoCloseable held = holdPorts(18080, 18083); ServerProcess server = new ServerProcess(Map.of(), Map.of())) {
            String output = server.assertStartFailed();
            assertTrue(output, output.contains("no port available") && output.contains("Invalid http channel"));
        }
    }
}

/*
 * Starts the server in a separate process through ServerProcess and checks the JMX URL it
 * announces in its log. Random ports must fall inside the configured ranges, fixed ports are used
 * as given when no ranges are set, and a fully held registry range fails startup. Two tests also
 * connect a JMX client and read the StackTrace attribute.
 */
package com.huawei.hetu.sqlengine.jmx;

import com.huawei.hetu.sqlengine.server.ServerProcess;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import static com.huawei.hetu.sqlengine.server.ServerProcess.holdPorts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestHetuJmxAgent
{
    /**
     * The registry and server ranges do not overlap, so each port in the URL can be checked
     * against its own range.
     */
    private static final Map<String, String> RANGES = Map.of(
            "jmx.rmiregistry.min-port", "19080",
            "jmx.rmiregistry.max-port", "19089",
            "jmx.rmiserver.min-port", "19090",
            "jmx.rmiserver.max-port", "19099");
    /**
     * Captures the JMX URL from the "announcement:" log line that ServerMain prints for the jmx
     * service.
     */
    private static final String ANNOUNCED = "announcement: jmx \\{jmx=(service:jmx:rmi://[^}]+)}";

    static {
        // RMI connection and response timeouts of 10 s keep a stalled call well inside each test's
        // timeout.
        System.setProperty("sun.rmi.transport.connectionTimeout", "10000");
        System.setProperty("sun.rmi.transport.tcp.responseTimeout", "10000");
    }

    @Test(timeout = 120_000)
    public void testClientReadsStackTraceMBeanOnAnnouncedRandomPorts()
            throws Exception
    {
        try (ServerProcess server = new ServerProcess(RANGES, Map.of())) {
            assertTrue(server.output(), server.isStarted());
            String url = server.find(ANNOUNCED);
            JMXServiceURL serviceUrl = new JMXServiceURL(url);
            int serverPort = serviceUrl.getPort();
            int registryPort = URI.create(serviceUrl.getURLPath().substring("/jndi/".length())).getPort();
            assertTrue(url, registryPort >= 19080 && registryPort <= 19089);
            assertTrue(url, serverPort >= 19090 && serverPort <= 19099);
            assertFalse(readStackTrace(url).isEmpty());
        }
    }

    @Test(timeout = 120_000)
    public void testFixedPortsWithoutRanges()
            throws Exception
    {
        Map<String, String> config = Map.of("jmx.rmiregistry.port", "19084", "jmx.rmiserver.port", "19094");
        try (ServerProcess server = new ServerProcess(config, Map.of())) {
            assertTrue(server.output(), server.isStarted());
            String url = server.find(ANNOUNCED);
            assertEquals("service:jmx:rmi://127.0.0.1:19094/jndi/rmi://127.0.0.1:19084/jmxrmi", url);
            assertFalse(readStackTrace(url).isEmpty());
        }
    }

    @Test(timeout = 120_000)
    public void testExhaustedRangeFailsStartup()
            throws Exception
    {
        // All ten registry ports are held before the server starts, so every candidate fails and
        // startup reports the error from bindFirstFree.
        try (AutoCloseable held = holdPorts(19080, 19089); ServerProcess server = new ServerProcess(RANGES, Map.of())) {
            String output = server.assertStartFailed();
            assertTrue(output, output.contains("No free port for the JMX RMI registry"));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> readStackTrace(String url)
            throws Exception
    {
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
            // A non-empty StackTrace shows the client reached the MBean server through the
            // announced ports.
            return (List<String>) connector.getMBeanServerConnection().getAttribute(new ObjectName("io.airlift.jmx:name=StackTraceMBean"), "StackTrace");
        }
    }
}

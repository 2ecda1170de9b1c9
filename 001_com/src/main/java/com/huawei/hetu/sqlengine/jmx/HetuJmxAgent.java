/*
 * Starts an RMI registry and a JMX connector server for the MBean server, both bound to the node's
 * bind address. The constructor builds a candidate port list for each listener and binds the
 * registry to the first candidate that works. It does the same for the connector server, then
 * registers the server's stub in the registry and builds the client URL from both ports. If the
 * server cannot bind, the registry is unexported before the error is rethrown. stop closes them in
 * reverse order.
 */
package com.huawei.hetu.sqlengine.jmx;

import io.airlift.log.Logger;
import io.airlift.node.NodeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;

/**
 * An RMI registry and a JMX connector server for the MBean server, on the fixed ports of
 * HetuJmxConfig or on free ports picked at random within the ranges of RandomPortJmxConfig.
 */
public class HetuJmxAgent
{
    private static final Logger log = Logger.get(HetuJmxAgent.class);
    private static final String RMI_HOSTNAME = "java.rmi.server.hostname";

    private final JMXServiceURL url;
    private Registry registry;
    private RMIJRMPServerImpl rmiServer;
    private RMIConnectorServer connectorServer;

    @Inject
    public HetuJmxAgent(HetuJmxConfig config, RandomPortJmxConfig randomPortConfig, MBeanServer mbeanServer, NodeInfo nodeInfo)
            throws IOException
    {
        InetAddress bindIp = nodeInfo.getBindIp();
        // Every RMI listener socket opens on the bind address; a backlog of 0 makes ServerSocket
        // use its default.
        RMIServerSocketFactory socketFactory = port -> new ServerSocket(port, 0, bindIp);
        // RMI stubs carry this host, so the URL names the same one
        if (System.getProperty(RMI_HOSTNAME) == null) {
            System.setProperty(RMI_HOSTNAME, nodeInfo.getInternalAddress());
        }
        String host = System.getProperty(RMI_HOSTNAME);

        List<Integer> registryPorts = candidatePorts(config.getRmiRegistryPort(), randomPortConfig.isRmiRegistryRandomPortEnable(),
                randomPortConfig.getMinRmiRegistryPort(), randomPortConfig.getMaxRmiRegistryPort(), randomPortConfig.getMaxRetries(), bindIp);
        List<Integer> serverPorts = candidatePorts(config.getRmiServerPort(), randomPortConfig.isRmiServerRandomPortEnable(),
                randomPortConfig.getMinRmiServerPort(), randomPortConfig.getMaxRmiServerPort(), randomPortConfig.getMaxRetries(), bindIp);

        int registryPort = bindFirstFree("RMI registry", registryPorts, port -> registry = LocateRegistry.createRegistry(port, null, socketFactory));
        try {
            // Creation and start both sit inside the binder, so an IOException from either moves
            // on to the next candidate port.
            int serverPort = bindFirstFree("RMI server", serverPorts, port -> {
                rmiServer = new RMIJRMPServerImpl(port, null, socketFactory, null);
                connectorServer = new RMIConnectorServer(new JMXServiceURL("rmi", host, port), null, rmiServer, mbeanServer);
                connectorServer.start();
            });
            // The stub is bound under "jmxrmi", the name at the end of the URL's JNDI path.
            registry.rebind("jmxrmi", rmiServer.toStub());
            url = new JMXServiceURL(String.format("service:jmx:rmi://%s:%s/jndi/rmi://%s:%s/jmxrmi", host, serverPort, host, registryPort));
        }
        catch (IOException e) {
            UnicastRemoteObject.unexportObject(registry, true);
            throw e;
        }
        log.info("JMX agent started and listening on %s", url);
    }

    public JMXServiceURL getUrl()
    {
        return url;
    }

    @PreDestroy
    public void stop()
            throws IOException
    {
        connectorServer.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /**
     * Without random ports, a fixed port is the only candidate, and an unset one becomes the port
     * of a socket opened and closed at once. With random ports, every port from minPort to maxPort
     * inclusive is shuffled and at most maxRetries are kept. For example, min 19080, max 19089 and
     * maxRetries 3 give three of the ten in random order, and min above max gives an empty list.
     */
    private static List<Integer> candidatePorts(Integer fixedPort, boolean random, int minPort, int maxPort, int maxRetries, InetAddress bindIp)
            throws IOException
    {
        if (!random) {
            if (fixedPort != null) {
                return List.of(fixedPort);
            }
            try (ServerSocket socket = new ServerSocket(0, 0, bindIp)) {
                return List.of(socket.getLocalPort());
            }
        }
        List<Integer> ports = new ArrayList<>();
        for (int port = minPort; port <= maxPort; port++) {
            ports.add(port);
        }
        Collections.shuffle(ports);
        return ports.subList(0, Math.min(maxRetries, ports.size()));
    }

    /**
     * Returns the first port the binder accepts, logging each failure at debug level. When all
     * fail, or the list is empty, the thrown exception names the ports tried and carries the last
     * failure, or null.
     */
    private static int bindFirstFree(String listener, List<Integer> ports, PortBinder binder)
            throws IOException
    {
        IOException failure = null;
        for (int port : ports) {
            try {
                binder.bind(port);
                return port;
            }
            catch (IOException e) {
                log.debug("JMX %s cannot bind port %s: %s", listener, port, e.getMessage());
                failure = e;
            }
        }
        throw new IOException(String.format("No free port for the JMX %s, tried %s", listener, ports), failure);
    }

    private interface PortBinder
    {
        void bind(int port)
                throws IOException;
    }
}

/*
 * Opens the server-socket channels for HTTP, HTTPS and admin at construction time and exposes
 * internal and external URIs for each. When a configured port is 0, it picks a random free port
 * from a configured range. The constructor gives the superclass a config with all three listeners
 * disabled. Each init method then binds its channel with tryCreateChannel, reads the bound port
 * back with port and builds URIs with buildUri. It then writes the channel into the superclass's
 * same-named private field through setField. A listener that is enabled but cannot be bound makes
 * construction fail with an UncheckedIOException.
 */
package com.huawei.hetu.sqlengine.http.server;

import com.google.common.annotations.VisibleForTesting;

import io.airlift.http.server.HttpServerConfig;
import io.airlift.http.server.HttpServerInfo;
import io.airlift.log.Logger;
import io.airlift.node.NodeInfo;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RandomPortHttpServerInfo extends HttpServerInfo
{
    private static final Logger LOG = Logger.get(RandomPortHttpServerInfo.class);
    private URI httpUri;
    private URI httpExternalUri;

    private URI httpsUri;
    private URI httpsExternalUri;

    private URI adminUri;
    private URI adminExternalUri;

    private ServerSocketChannel httpChannel;
    private ServerSocketChannel httpsChannel;
    private ServerSocketChannel adminChannel;

    @Inject
    public RandomPortHttpServerInfo(RandomPortHttpServerConfig randomPortHttpServerConfig,
                                    HttpServerConfig config,
                                    NodeInfo nodeInfo)
    {
        // The superclass receives a fresh config with every listener off, so the channels and URIs
        // come only from the three init calls that follow.
        super(new HttpServerConfig().setHttpEnabled(false).setHttpsEnabled(false).setAdminEnabled(false), nodeInfo);
        initHttpServer(randomPortHttpServerConfig, config, nodeInfo);
        initHttps(randomPortHttpServerConfig, config, nodeInfo);
        initAdmin(randomPortHttpServerConfig, config, nodeInfo);
    }

    private void initHttpServer(RandomPortHttpServerConfig randomPortHttpServerConfig,
                                HttpServerConfig config,
                                NodeInfo nodeInfo) {
        if (config.isHttpEnabled()) {
            try {
                // The accept queue size from the HTTP settings is used for all three listeners.
                httpChannel = tryCreateChannel(nodeInfo.getBindIp(), config.getHttpPort(),
                        config.getHttpAcceptQueueSize(),
                        new RandomPortParams(randomPortHttpServerConfig.getMinHttpPort(),
                                randomPortHttpServerConfig.getMaxHttpPort()));
                // tryCreateChannel logs bind failures and returns null instead of throwing, so a
                // null result is turned into an exception here.
                if (httpChannel == null || !httpChannel.isOpen()) {
                    throw new UncheckedIOException(new IOException("Invalid http channel"));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The port is read from the bound socket rather than the config, so a randomly or
            // system-chosen port ends up in the URI. The external URI reuses that same port with
            // the external host.
            httpUri = buildUri("http", nodeInfo.getInternalAddress(), port(httpChannel));
            httpExternalUri = buildUri("http", nodeInfo.getExternalAddress(), httpUri.getPort());
        } else {
            // A disabled listener leaves its channel and URIs null, and setField still runs, so
            // the superclass field is set to null too.
            httpChannel = null;
            httpUri = null;
            httpExternalUri = null;
        }
        // If the superclass has no field with this name, setField throws an internal error and
        // construction fails.
        setField(HttpServerInfo.class, "httpChannel", httpChannel);
    }

    private void initHttps(RandomPortHttpServerConfig randomPortHttpServerConfig,
                                HttpServerConfig config,
                                NodeInfo nodeInfo) {
        if (config.isHttpsEnabled()) {
            try {
                httpsChannel = tryCreateChannel(nodeInfo.getBindIp(), config.getHttpsPort(),
                        config.getHttpAcceptQueueSize(),
                        new RandomPortParams(randomPortHttpServerConfig.getMinHttpsPort(),
                                randomPortHttpServerConfig.getMaxHttpsPort()));
                if (httpsChannel == null) {
                    throw new UncheckedIOException(new IOException("Invalid https channel"));
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            httpsUri = buildUri("https", nodeInfo.getInternalAddress(), port(httpsChannel));
            httpsExternalUri = buildUri("https", nodeInfo.getExternalAddress(), httpsUri.getPort());
        }
        else {
            httpsChannel = null;
            httpsUri = null;
            httpsExternalUri = null;
        }
        setField(HttpServerInfo.class, "httpsChannel", httpsChannel);
    }

    private void initAdmin(RandomPortHttpServerConfig randomPortHttpServerConfig,
                           HttpServerConfig config,
                           NodeInfo nodeInfo) {
        if (config.isAdminEnabled()) {
            try {
                adminChannel = tryCreateChannel(nodeInfo.getBindIp(), config.getAdminPort(),
                        config.getHttpAcceptQueueSize(),
                        new RandomPortParams(randomPortHttpServerConfig.getMinAdminPort(),
                                randomPortHttpServerConfig.getMaxAdminPort()));
                if (adminChannel == null) {
                    throw new UncheckedIOException(new IOException("Invalid admin channel"));
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The admin scheme follows whether HTTPS is enabled, not an admin-specific setting:
            // with HTTPS on it is https, otherwise http.
            if (config.isHttpsEnabled()) {
                adminUri = buildUri("https", nodeInfo.getInternalAddress(), port(adminChannel));
                adminExternalUri = buildUri("https", nodeInfo.getExternalAddress(), adminUri.getPort());
            }
            else {
                adminUri = buildUri("http", nodeInfo.getInternalAddress(), port(adminChannel));
                adminExternalUri = buildUri("http", nodeInfo.getExternalAddress(), adminUri.getPort());
            }
        }
        else {
            adminChannel = null;
            adminUri = null;
            adminExternalUri = null;
        }
        setField(HttpServerInfo.class, "adminChannel", adminChannel);
    }

    @Override
    public URI getHttpUri()
    {
        return httpUri;
    }

    public URI getHttpExternalUri()
    {
        return httpExternalUri;
    }

    @Override
    public URI getHttpsUri()
    {
        return httpsUri;
    }

    public URI getHttpsExternalUri()
    {
        return httpsExternalUri;
    }

    public URI getAdminUri()
    {
        return adminUri;
    }

    public URI getAdminExternalUri()
    {
        return adminExternalUri;
    }

    // writes the given value into a private field of the superclass via reflection
    private void setField(Class theClass, String fieldName, Object value)
    {
        Field field = null;
        try {
            field = theClass.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e) {
            throw new PrestoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, "Failed to get such field");
        }

        // The previous accessibility flag is saved and put back in the finally block, so it is
        // restored whether or not the write succeeds.
        boolean isAccessible = field.isAccessible();
        try {
            field.setAccessible(true);
            field.set(this, value);
        }
        catch (IllegalAccessException e) {
            throw new PrestoException(StandardErrorCode.GENERIC_INTERNAL_ERROR, "Failed to access such field");
        }
        finally {
            field.setAccessible(isAccessible);
        }
    }

    /**
     * The URI carries only scheme, host and port; a host that cannot form a valid URI surfaces as
     * IllegalArgumentException.
     */
    private static URI buildUri(String scheme, String host, int port)
    {
        try {
            return new URI(scheme, null, host, port, null, null, null);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the port the channel is actually bound to, which differs from the requested one when
     * the bind asked for port 0.
     */
    @VisibleForTesting
    static int port(ServerSocketChannel channel)
    {
        try {
            return ((InetSocketAddress) channel.getLocalAddress()).getPort();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Binds to the fixed port, or, when port is 0, to a random port from the inclusive range in
     * randomPortParams. Returns the bound channel, or null when no bind succeeded, after closing
     * the unbound channel. IOExceptions from opening or from the fixed-port bind are logged, not
     * thrown.
     */
    private static ServerSocketChannel tryCreateChannel(InetAddress address, int port, int acceptQueueSize, RandomPortParams randomPortParams)
            throws IOException {
        ServerSocketChannel channel = null;
        boolean isBindSuccess = false;
        try {
            channel = ServerSocketChannel.open();
            if (port == 0) { // try to bind with allowed port range
                List<Integer> portList = new ArrayList<>();
                int tryCount = 0;
                int maxRetry = randomPortParams.getRetries();
                // Example: min 8000 and max 8009 give ten candidates and a retry limit of 20. Each
                // failed port is removed, so the loop stops after at most ten attempts, when the
                // list runs empty. If min exceeds max, the list is empty and the limit is zero or
                // less, so nothing is tried and null is returned.
                for (int i = randomPortParams.getMinPort(); i <= randomPortParams.getMaxPort(); i++) {
                    portList.add(i);
                }
                while (tryCount < maxRetry) { // random port trying
                    if (portList.size() == 0) {
                        LOG.error("Too many containers, no port available now !");
                        break;
                    }
                    int tryPort = getRandomPort(portList);
                    try {
                        // Address reuse is set before bind because the socket option has to be in
                        // place before binding to take effect.
                        channel.socket().setReuseAddress(true);
                        channel.socket().bind(new InetSocketAddress(address, tryPort), acceptQueueSize);
                        isBindSuccess = true;
                        LOG.info(String.format("try port %s, bind success and return", tryPort));
                        break;
                    } catch (IOException e) {
                        LOG.debug(String.format("Failed to bind to %s:%s, will retry again.", address, tryPort));
                        // Removing by Integer value, not by int index, drops the failed port
                        // itself so it is never drawn again.
                        portList.remove(Integer.valueOf(tryPort));
                        ++tryCount;
                    }
                }
            } else {                       // use the original assigned port to bind
                channel.socket().bind(new InetSocketAddress(address, port), acceptQueueSize);
                isBindSuccess = true;
            }
        } catch (IOException e) {
            LOG.error(String.format("Failed to bind to %s:%s.", address, port));
        } finally {
            // Every path that did not bind closes the channel and returns null, including an
            // exhausted range and a caught exception.
            if (channel != null && !isBindSuccess) {
                channel.close();
                channel = null;
            }
        }

        return channel;
    }

    private static int getRandomPort(List<Integer> portList) {
        // Math.random is in [0, 1), so the index lies in [0, size-1]; for size 10 and a draw of
        // 0.57 the index is floor(5.7) = 5.
        int randomIndex = (int) Math.floor(Math.random() * portList.size());
        return portList.get(randomIndex);
    }

    /**
     * One listener's inclusive port range plus a retry limit derived from it.
     */
    private static class RandomPortParams {
        private int minPort;
        private int maxPort;
        private int retries;

        RandomPortParams(int minPort, int maxPort) {
            this.minPort = minPort;
            this.maxPort = maxPort;
            // Twice the number of ports in the range; for 8000..8009 that is 10 * 2 = 20.
            this.retries = (maxPort - minPort + 1) * 2;
        }

        int getMinPort(){
            return minPort;
        }

        int getMaxPort() {
            return maxPort;
        }

        int getRetries() {
            return retries;
        }
    }
}

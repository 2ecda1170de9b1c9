/*
 * Holds the inclusive port ranges from which the HTTP, HTTPS and admin listeners pick a random
 * port, plus a retry count, each filled from a configuration property through its annotated
 * setter. Unset range bounds stay at 0, and the server info class reads each min and max pair to
 * build its list of candidate ports.
 */
package com.huawei.hetu.sqlengine.http.server;

import io.airlift.configuration.Config;

public class RandomPortHttpServerConfig
{
    /**
     * Value used when the http-server.start.max-retries property is not set.
     */
    private static final int DEFAULT_MAX_RETRIES = 16;

    private int maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * Each min/max pair is inclusive on both ends. With both left at 0, the candidate list holds
     * only port 0.
     */
    private int minHttpPort;

    private int maxHttpPort;

    private int minHttpsPort;

    private int maxHttpsPort;

    private int minAdminPort;

    private int maxAdminPort;

    public int getMaxRetries()
    {
        return maxRetries;
    }

    @Config("http-server.start.max-retries")
    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    public int getMaxHttpPort()
    {
        return maxHttpPort;
    }

    @Config("http-server.http.max-port")
    public void setMaxHttpPort(int maxHttpPort)
    {
        this.maxHttpPort = maxHttpPort;
    }

    public int getMinHttpPort()
    {
        return minHttpPort;
    }

    @Config("http-server.http.min-port")
    public void setMinHttpPort(int minHttpPort)
    {
        this.minHttpPort = minHttpPort;
    }

    public int getMaxHttpsPort()
    {
        return maxHttpsPort;
    }

    @Config("http-server.https.max-port")
    public void setMaxHttpsPort(int maxHttpsPort)
    {
        this.maxHttpsPort = maxHttpsPort;
    }

    public int getMinHttpsPort()
    {
        return minHttpsPort;
    }

    @Config("http-server.https.min-port")
    public void setMinHttpsPort(int minHttpsPort)
    {
        this.minHttpsPort = minHttpsPort;
    }

    public int getMaxAdminPort() {
        return maxAdminPort;
    }

    @Config("http-server.admin.max-port")
    public void setMaxAdminPort(int maxAdminPort)
    {
        this.maxAdminPort = maxAdminPort;
    }

    public int getMinAdminPort() {
        return minAdminPort;
    }

    @Config("http-server.admin.min-port")
    public void setMinAdminPort(int minAdminPort)
    {
        this.minAdminPort = minAdminPort;
    }
}

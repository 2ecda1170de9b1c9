/*
 * Holds the JMX retry count and the bounds of two port ranges, one for the RMI registry and one
 * for the RMI server. Airlift fills each field from the property named in that setter's @Config
 * annotation. Every setter returns this, so calls can be chained. Each port bound defaults to 0,
 * and a range counts as enabled only when both of its bounds are nonzero. The values are stored
 * exactly as given.
 */
package com.huawei.hetu.sqlengine.jmx;

import io.airlift.configuration.Config;

public class RandomPortJmxConfig
{
    /**
     * Used as maxRetries whenever port.max-retries is not set.
     */
    private static final int DEFAULT_MAX_RETRIES = 16;
    private int maxRetries = DEFAULT_MAX_RETRIES;
    /**
     * All four port bounds default to 0, and 0 is read as "not configured" by the enable checks
     * below.
     */
    private int minRmiRegistryPort;
    private int maxRmiRegistryPort;
    private int minRmiServerPort;
    private int maxRmiServerPort;

    public int getMaxRetries()
    {
        return maxRetries;
    }

    @Config("port.max-retries")
    public RandomPortJmxConfig setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
        return this;
    }

    public int getMinRmiRegistryPort()
    {
        return minRmiRegistryPort;
    }

    @Config("jmx.rmiregistry.min-port")
    public RandomPortJmxConfig setMinRmiRegistryPort(int minRmiRegistryPort)
    {
        this.minRmiRegistryPort = minRmiRegistryPort;
        return this;
    }

    public int getMaxRmiRegistryPort()
    {
        return maxRmiRegistryPort;
    }

    @Config("jmx.rmiregistry.max-port")
    public RandomPortJmxConfig setMaxRmiRegistryPort(int maxRmiRegistryPort)
    {
        this.maxRmiRegistryPort = maxRmiRegistryPort;
        return this;
    }

    public int getMinRmiServerPort()
    {
        return minRmiServerPort;
    }

    @Config("jmx.rmiserver.min-port")
    public RandomPortJmxConfig setMinRmiServerPort(int minRmiServerPort)
    {
        this.minRmiServerPort = minRmiServerPort;
        return this;
    }

    public int getMaxRmiServerPort()
    {
        return maxRmiServerPort;
    }

    @Config("jmx.rmiserver.max-port")
    public RandomPortJmxConfig setMaxRmiServerPort(int maxRmiServerPort)
    {
        this.maxRmiServerPort = maxRmiServerPort;
        return this;
    }

    /**
     * Needs both bounds to be set: min 9000 with max 0 gives false, so a half-configured range is
     * disabled. Only zero is tested, so negative values count as set.
     */
    public boolean isRmiRegistryRandomPortEnable()
    {
        if (minRmiRegistryPort == 0 || maxRmiRegistryPort == 0) {
            return false;
        }

        return true;
    }

    /**
     * Applies the same both-bounds-nonzero rule to the RMI server range, independently of the
     * registry range.
     */
    public boolean isRmiServerRandomPortEnable()
    {
        if (minRmiServerPort == 0 || maxRmiServerPort == 0) {
            return false;
        }

        return true;
    }
}

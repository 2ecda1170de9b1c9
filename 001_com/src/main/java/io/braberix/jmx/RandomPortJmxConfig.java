/*
 * Holds the JMX port settings bound from configuration: a retry limit and optional minimum and
 * maximum bounds for the RMI registry port and the RMI server port. Each setter returns the
 * instance so calls can be chained. Two checks report whether each port pair was set.
 */
package io.braberix.jmx;

import io.airlift.configuration.Config;

public class RandomPortJmxConfig
{
    private static final int DEFAULT_MAX_RETRIES = 16;

    /**
     * Starts at 16 unless port.max-retries is set.
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * The four port bounds default to 0, which the enable checks treat as not set.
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
     * True only when both registry bounds are non-zero; for example, a minimum of 9000 with a
     * maximum of 0 gives false.
     */
    public boolean isRmiRegistryRandomPortEnable()
    {
        if (minRmiRegistryPort != 0 && maxRmiRegistryPort != 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies the same rule as the registry check, to the server port pair.
     */
    public boolean isRmiServerRandomPortEnable()
    {
        if (minRmiServerPort != 0 && maxRmiServerPort != 0) {
            return true;
        }
        return false;
    }
}

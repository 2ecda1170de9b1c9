package com.huawei.hetu.sqlengine.jmx;

import io.airlift.configuration.Config;

/**
 * Fixed ports of the JMX agent's RMI registry and RMI server, used where RandomPortJmxConfig gives
 * no range. An unset port is any free port.
 */
public class HetuJmxConfig
{
    private Integer rmiRegistryPort;
    private Integer rmiServerPort;

    public Integer getRmiRegistryPort()
    {
        return rmiRegistryPort;
    }

    @Config("jmx.rmiregistry.port")
    public HetuJmxConfig setRmiRegistryPort(Integer rmiRegistryPort)
    {
        this.rmiRegistryPort = rmiRegistryPort;
        return this;
    }

    public Integer getRmiServerPort()
    {
        return rmiServerPort;
    }

    @Config("jmx.rmiserver.port")
    public HetuJmxConfig setRmiServerPort(Integer rmiServerPort)
    {
        this.rmiServerPort = rmiServerPort;
        return this;
    }
}

// Stand-in for the engine's HetuConfig: the internal user and the /tmp cleaning settings.
package io.braberix.utils;

import io.airlift.configuration.Config;

import javax.validation.constraints.Min;

public class HetuConfig
{
    private String hetuInternalUser;
    private boolean cleanTmp;
    private int cleanTmpPeriod = 60;

    public String getHetuInternalUser()
    {
        return hetuInternalUser;
    }

    @Config("internal-user")
    public HetuConfig setHetuInternalUser(String hetuInternalUser)
    {
        this.hetuInternalUser = hetuInternalUser;
        return this;
    }

    public boolean isCleanTmp()
    {
        return cleanTmp;
    }

    @Config("clean-tmp.enabled")
    public HetuConfig setCleanTmp(boolean cleanTmp)
    {
        this.cleanTmp = cleanTmp;
        return this;
    }

    @Min(1)
    public int getCleanTmpPeriod()
    {
        return cleanTmpPeriod;
    }

    @Config("clean-tmp.period")
    public HetuConfig setCleanTmpPeriod(int cleanTmpPeriod)
    {
        this.cleanTmpPeriod = cleanTmpPeriod;
        return this;
    }
}

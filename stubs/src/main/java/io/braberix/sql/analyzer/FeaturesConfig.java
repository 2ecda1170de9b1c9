// Stand-in for the engine's FeaturesConfig: here only the small-table roaming settings.
package io.braberix.sql.analyzer;

import io.airlift.units.DataSize;

public class FeaturesConfig
{
    private boolean smallTableRoamingEnabled;
    private DataSize smallTableRoamingBigTableSize = new DataSize(1, DataSize.Unit.GIGABYTE);
    private double smallTableRoamingSizeRatio = 100;

    public boolean isSmallTableRoamingEnabled()
    {
        return smallTableRoamingEnabled;
    }

    public FeaturesConfig setSmallTableRoamingEnabled(boolean smallTableRoamingEnabled)
    {
        this.smallTableRoamingEnabled = smallTableRoamingEnabled;
        return this;
    }

    public DataSize getSmallTableRoamingBigTableSize()
    {
        return smallTableRoamingBigTableSize;
    }

    public FeaturesConfig setSmallTableRoamingBigTableSize(DataSize smallTableRoamingBigTableSize)
    {
        this.smallTableRoamingBigTableSize = smallTableRoamingBigTableSize;
        return this;
    }

    public double getSmallTableRoamingSizeRatio()
    {
        return smallTableRoamingSizeRatio;
    }

    public FeaturesConfig setSmallTableRoamingSizeRatio(double smallTableRoamingSizeRatio)
    {
        this.smallTableRoamingSizeRatio = smallTableRoamingSizeRatio;
        return this;
    }
}

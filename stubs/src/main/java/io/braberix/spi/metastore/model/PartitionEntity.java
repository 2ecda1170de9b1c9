// Stand-in for the engine's PartitionEntity: a partition given by its column-to-value map.
package io.braberix.spi.metastore.model;

import java.util.Map;

public class PartitionEntity
{
    private Map<String, Object> parameters = Map.of();

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters)
    {
        this.parameters = parameters;
    }
}

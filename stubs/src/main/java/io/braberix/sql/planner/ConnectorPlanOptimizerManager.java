// Stand-in for the engine's ConnectorPlanOptimizerManager: the connector optimizers registered for each catalog.
package io.braberix.sql.planner;

import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ConnectorPlanOptimizer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectorPlanOptimizerManager
{
    private final Map<CatalogName, Set<ConnectorPlanOptimizer>> logicalOptimizers = new ConcurrentHashMap<>();

    public enum PlanPhase
    {
        LOGICAL,
        PHYSICAL,
    }

    public void addPlanOptimizer(CatalogName catalogName, ConnectorPlanOptimizer optimizer)
    {
        logicalOptimizers.computeIfAbsent(catalogName, name -> ConcurrentHashMap.newKeySet()).add(optimizer);
    }

    public Map<CatalogName, Set<ConnectorPlanOptimizer>> getOptimizers(PlanPhase phase)
    {
        // PHYSICAL always gives an empty map here, unlike the engine, which returns physical
        // optimizers.
        return phase == PlanPhase.LOGICAL ? Map.copyOf(logicalOptimizers) : Map.of();
    }
}

// Stand-in for the engine's CostCalculator: a node's own cost is the bytes it outputs.
package io.braberix.cost;

import io.braberix.Session;
import io.braberix.spi.plan.PlanNode;
import io.braberix.sql.planner.TypeProvider;

public class CostCalculator
{
    public double calculateCost(PlanNode node, StatsProvider stats, Session session, TypeProvider types)
    {
        return stats.getStats(node).getOutputSizeInBytes(node.getOutputSymbols(), types);
    }
}

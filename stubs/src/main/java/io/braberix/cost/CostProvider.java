// Stand-in for the engine's CostProvider: the cumulative cost of a plan node.
package io.braberix.cost;

import io.braberix.spi.plan.PlanNode;

public interface CostProvider
{
    double getCost(PlanNode node);
}

// Stand-in for the engine's ConnectorPlanOptimizer: a connector's rewrite of a subplan that reads only its own tables.
package io.braberix.spi.connector;

import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;

public interface ConnectorPlanOptimizer
{
    PlanNode optimize(PlanNode maxSubplan, PlanNodeIdAllocator idAllocator);
}

// Stand-in for the engine's StatsProvider: the estimates of a plan node.
package io.braberix.cost;

import io.braberix.spi.plan.PlanNode;

public interface StatsProvider
{
    PlanNodeStatsEstimate getStats(PlanNode node);
}

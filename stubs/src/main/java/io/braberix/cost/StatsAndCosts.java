// Stand-in for the engine's StatsAndCosts: the estimates and costs of every node of a plan, by node id.
package io.braberix.cost;

import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeId;

import java.util.HashMap;
import java.util.Map;

public class StatsAndCosts
{
    private final Map<PlanNodeId, PlanNodeStatsEstimate> stats = new HashMap<>();
    private final Map<PlanNodeId, Double> costs = new HashMap<>();

    public static StatsAndCosts create(PlanNode root, StatsProvider statsProvider, CostProvider costProvider)
    {
        StatsAndCosts statsAndCosts = new StatsAndCosts();
        statsAndCosts.add(root, statsProvider, costProvider);
        return statsAndCosts;
    }

    private void add(PlanNode node, StatsProvider statsProvider, CostProvider costProvider)
    {
        stats.put(node.getId(), statsProvider.getStats(node));
        costs.put(node.getId(), costProvider.getCost(node));
        node.getSources().forEach(source -> add(source, statsProvider, costProvider));
    }

    public Map<PlanNodeId, PlanNodeStatsEstimate> getStats()
    {
        return stats;
    }

    public Map<PlanNodeId, Double> getCosts()
    {
        return costs;
    }
}

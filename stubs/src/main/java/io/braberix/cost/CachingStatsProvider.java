// Stand-in for the engine's CachingStatsProvider: computes each node's estimates once.
package io.braberix.cost;

import io.braberix.Session;
import io.braberix.spi.plan.PlanNode;
import io.braberix.sql.planner.TypeProvider;

import java.util.IdentityHashMap;
import java.util.Map;

public class CachingStatsProvider
        implements StatsProvider
{
    private final StatsCalculator statsCalculator;
    private final Session session;
    private final TypeProvider types;
    private final Map<PlanNode, PlanNodeStatsEstimate> cache = new IdentityHashMap<>();

    public CachingStatsProvider(StatsCalculator statsCalculator, Session session, TypeProvider types)
    {
        this.statsCalculator = statsCalculator;
        this.session = session;
        this.types = types;
    }

    @Override
    public synchronized PlanNodeStatsEstimate getStats(PlanNode node)
    {
        PlanNodeStatsEstimate stats = cache.get(node);
        if (stats == null) {
            stats = statsCalculator.calculateStats(node, this, session, types);
            cache.put(node, stats);
        }
        return stats;
    }
}

// Stand-in for the engine's CachingCostProvider: a node's cost plus that of its sources, each computed once.
package io.braberix.cost;

import io.braberix.Session;
import io.braberix.spi.plan.PlanNode;
import io.braberix.sql.planner.TypeProvider;
import io.braberix.sql.planner.iterative.Memo;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

public class CachingCostProvider
        implements CostProvider
{
    private final CostCalculator costCalculator;
    private final StatsProvider statsProvider;
    private final Session session;
    private final TypeProvider types;
    private final Map<PlanNode, Double> cache = new IdentityHashMap<>();

    /**
     * The memo argument is ignored in this stub, whereas the engine's class keeps it to resolve
     * the costs of group references.
     */
    public CachingCostProvider(CostCalculator costCalculator, StatsProvider statsProvider, Optional<Memo> memo, Session session, TypeProvider types)
    {
        this.costCalculator = costCalculator;
        this.statsProvider = statsProvider;
        this.session = session;
        this.types = types;
    }

    @Override
    public synchronized double getCost(PlanNode node)
    {
        Double cost = cache.get(node);
        if (cost == null) {
            cost = costCalculator.calculateCost(node, statsProvider, session, types);
            for (PlanNode source : node.getSources()) {
                cost += getCost(source);
            }
            cache.put(node, cost);
        }
        return cost;
    }
}

// Stand-in for the engine's StatsCalculator: a scan has its table's row count; any other node the product of its
// sources' row counts.
package io.braberix.cost;

import io.braberix.Session;
import io.braberix.metadata.Metadata;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.TableScanNode;
import io.braberix.sql.planner.TypeProvider;

public class StatsCalculator
{
    private final Metadata metadata;

    public StatsCalculator(Metadata metadata)
    {
        this.metadata = metadata;
    }

    public PlanNodeStatsEstimate calculateStats(PlanNode node, StatsProvider sourceStats, Session session, TypeProvider types)
    {
        if (node instanceof TableScanNode) {
            return new PlanNodeStatsEstimate(metadata.getRowCount(session, ((TableScanNode) node).getTable()));
        }
        double rows = node.getSources().isEmpty() ? Double.NaN : 1;
        for (PlanNode source : node.getSources()) {
            rows *= sourceStats.getStats(source).getOutputRowCount();
        }
        return new PlanNodeStatsEstimate(rows);
    }
}

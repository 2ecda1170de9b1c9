// Stand-in for the engine's PlanNodeStatsEstimate: a node's estimated row count, and its output size from that
// count and the number of output columns, each taken as eight bytes wide.
package io.braberix.cost;

import io.braberix.spi.plan.Symbol;
import io.braberix.sql.planner.TypeProvider;

import java.util.Collection;

public class PlanNodeStatsEstimate
{
    private static final int COLUMN_WIDTH = 8;

    private final double outputRowCount;

    public PlanNodeStatsEstimate(double outputRowCount)
    {
        this.outputRowCount = outputRowCount;
    }

    public double getOutputRowCount()
    {
        return outputRowCount;
    }

    public double getOutputSizeInBytes(Collection<Symbol> outputSymbols, TypeProvider types)
    {
        return outputRowCount * outputSymbols.size() * COLUMN_WIDTH;
    }
}

// Stand-in for the engine's PlanVisitor: one visit method a kind of plan node, each falling back to visitPlan.
package io.braberix.spi.plan;

import io.braberix.sql.planner.plan.JoinNode;
import io.braberix.sql.planner.plan.OutputNode;

public abstract class PlanVisitor<R, C>
{
    public abstract R visitPlan(PlanNode node, C context);

    public R visitTableScan(TableScanNode node, C context)
    {
        return visitPlan(node, context);
    }

    public R visitOutput(OutputNode node, C context)
    {
        return visitPlan(node, context);
    }

    public R visitJoin(JoinNode node, C context)
    {
        return visitPlan(node, context);
    }
}

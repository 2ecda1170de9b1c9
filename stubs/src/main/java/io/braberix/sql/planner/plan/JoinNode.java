// Stand-in for the engine's JoinNode: here only a cross join of two sources, enough for a plan to hold two scans.
package io.braberix.sql.planner.plan;

import com.google.common.collect.ImmutableList;

import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeId;
import io.braberix.spi.plan.PlanVisitor;
import io.braberix.spi.plan.Symbol;

import java.util.List;

public final class JoinNode
        extends PlanNode
{
    private final PlanNode left;
    private final PlanNode right;

    public JoinNode(PlanNodeId id, PlanNode left, PlanNode right)
    {
        super(id);
        this.left = left;
        this.right = right;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of(left, right);
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return ImmutableList.<Symbol>builder().addAll(left.getOutputSymbols()).addAll(right.getOutputSymbols()).build();
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        return newChildren.equals(getSources()) ? this : new JoinNode(getId(), newChildren.get(0), newChildren.get(1));
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitJoin(this, context);
    }

    @Override
    public String toString()
    {
        return "CrossJoin";
    }
}

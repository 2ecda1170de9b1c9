// Stand-in for the engine's OutputNode: the root of a plan, naming the query's output columns.
package io.braberix.sql.planner.plan;

import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeId;
import io.braberix.spi.plan.PlanVisitor;
import io.braberix.spi.plan.Symbol;

import java.util.List;

public final class OutputNode
        extends PlanNode
{
    private final PlanNode source;
    private final List<String> columnNames;
    private final List<Symbol> outputs;

    public OutputNode(PlanNodeId id, PlanNode source, List<String> columnNames, List<Symbol> outputs)
    {
        super(id);
        this.source = source;
        this.columnNames = columnNames;
        this.outputs = outputs;
    }

    public PlanNode getSource()
    {
        return source;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of(source);
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return outputs;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        return newChildren.get(0) == source ? this : new OutputNode(getId(), newChildren.get(0), columnNames, outputs);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitOutput(this, context);
    }

    @Override
    public String toString()
    {
        return "Output" + columnNames;
    }
}

// Stand-in for the engine's GroupReference: a plan node standing for a group of the memo.
package io.braberix.spi.plan;

import java.util.List;

public final class GroupReference
        extends PlanNode
{
    private final int groupId;
    private final List<Symbol> outputs;

    public GroupReference(PlanNodeId id, int groupId, List<Symbol> outputs)
    {
        super(id);
        this.groupId = groupId;
        this.outputs = outputs;
    }

    public int getGroupId()
    {
        return groupId;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of();
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return outputs;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        return this;
    }
}

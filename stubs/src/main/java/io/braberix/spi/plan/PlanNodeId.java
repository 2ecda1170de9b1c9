// Stand-in for the engine's PlanNodeId: the id of a plan node.
package io.braberix.spi.plan;

public final class PlanNodeId
{
    private final String id;

    public PlanNodeId(String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof PlanNodeId && id.equals(((PlanNodeId) obj).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}

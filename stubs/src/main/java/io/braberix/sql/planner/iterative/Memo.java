// Stand-in for the engine's Memo: holds a plan as groups, each node's sources replaced by references to their groups.
package io.braberix.sql.planner.iterative;

import io.braberix.spi.plan.GroupReference;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Memo
{
    private final PlanNodeIdAllocator idAllocator;
    private final Map<Integer, PlanNode> groups = new HashMap<>();
    private final int rootGroup;

    public Memo(PlanNodeIdAllocator idAllocator, PlanNode plan)
    {
        this.idAllocator = idAllocator;
        this.rootGroup = insert(plan);
    }

    public int getRootGroup()
    {
        return rootGroup;
    }

    public PlanNode getNode(int group)
    {
        return groups.get(group);
    }

    public PlanNode resolve(GroupReference groupReference)
    {
        return getNode(groupReference.getGroupId());
    }

    public void replace(int group, PlanNode node, String reason)
    {
        groups.put(group, withGroupReferences(node));
    }

    public PlanNode extract()
    {
        return extract(getNode(rootGroup));
    }

    private PlanNode extract(PlanNode node)
    {
        return node.replaceChildren(node.getSources().stream()
                .map(source -> extract(source instanceof GroupReference ? resolve((GroupReference) source) : source))
                .collect(Collectors.toList()));
    }

    private int insert(PlanNode node)
    {
        int group = groups.size();
        groups.put(group, node);
        groups.put(group, withGroupReferences(node));
        return group;
    }

    private PlanNode withGroupReferences(PlanNode node)
    {
        return node.replaceChildren(node.getSources().stream()
                .map(source -> source instanceof GroupReference ? source : new GroupReference(idAllocator.getNextId(), insert(source), source.getOutputSymbols()))
                .collect(Collectors.toList()));
    }
}

// Stand-in for the engine's PlanNodeSearcher: finds the nodes of a plan that match a predicate.
package io.braberix.sql.planner.optimizations;

import io.braberix.spi.plan.PlanNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class PlanNodeSearcher
{
    private final PlanNode root;
    private Predicate<PlanNode> where = node -> true;

    private PlanNodeSearcher(PlanNode root)
    {
        this.root = root;
    }

    public static PlanNodeSearcher searchFrom(PlanNode node)
    {
        return new PlanNodeSearcher(node);
    }

    public PlanNodeSearcher where(Predicate<PlanNode> where)
    {
        this.where = where;
        return this;
    }

    public <T extends PlanNode> List<T> findAll()
    {
        List<T> found = new ArrayList<>();
        findAll(root, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private <T extends PlanNode> void findAll(PlanNode node, List<T> found)
    {
        if (where.test(node)) {
            found.add((T) node);
        }
        node.getSources().forEach(source -> findAll(source, found));
    }
}

// Stand-in for the engine's SimplePlanRewriter: a plan visitor that rebuilds each node from its rewritten sources.
package io.braberix.sql.planner.plan;

import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanVisitor;

import java.util.stream.Collectors;

public abstract class SimplePlanRewriter<C>
        extends PlanVisitor<PlanNode, SimplePlanRewriter.RewriteContext<C>>
{
    public static <C> PlanNode rewriteWith(SimplePlanRewriter<C> rewriter, PlanNode node)
    {
        return node.accept(rewriter, new RewriteContext<>(rewriter, null));
    }

    @Override
    public PlanNode visitPlan(PlanNode node, RewriteContext<C> context)
    {
        return context.defaultRewrite(node, context.get());
    }

    public static class RewriteContext<C>
    {
        private final SimplePlanRewriter<C> rewriter;
        private final C userContext;

        private RewriteContext(SimplePlanRewriter<C> rewriter, C userContext)
        {
            this.rewriter = rewriter;
            this.userContext = userContext;
        }

        public C get()
        {
            return userContext;
        }

        public PlanNode rewrite(PlanNode node, C userContext)
        {
            return node.accept(rewriter, new RewriteContext<>(rewriter, userContext));
        }

        public PlanNode defaultRewrite(PlanNode node, C userContext)
        {
            return node.replaceChildren(node.getSources().stream().map(source -> rewrite(source, userContext)).collect(Collectors.toList()));
        }
    }
}

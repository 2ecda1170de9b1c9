// Stand-in for the engine's PlanPrinter: the plan as indented text, one node a line, with its estimates.
package io.braberix.sql.planner.planprinter;

import io.braberix.Session;
import io.braberix.cost.StatsAndCosts;
import io.braberix.metadata.Metadata;
import io.braberix.spi.plan.PlanNode;
import io.braberix.sql.planner.TypeProvider;

import java.util.stream.Collectors;

public final class PlanPrinter
{
    private PlanPrinter() {}

    public static String textLogicalPlan(PlanNode plan, TypeProvider types, Metadata metadata, StatsAndCosts estimatedStatsAndCosts, Session session,
            int level, boolean verbose)
    {
        StringBuilder text = new StringBuilder();
        String indent = "    ".repeat(level);
        text.append(indent).append("- ").append(plan).append(" => ")
                .append(plan.getOutputSymbols().stream().map(symbol -> symbol + ":" + types.get(symbol).getDisplayName()).collect(Collectors.joining(", ", "[", "]")))
                .append('\n');
        if (estimatedStatsAndCosts.getStats().containsKey(plan.getId())) {
            text.append(indent).append("        Estimates: {rows: ").append(estimatedStatsAndCosts.getStats().get(plan.getId()).getOutputRowCount())
                    .append(", cost: ").append(estimatedStatsAndCosts.getCosts().get(plan.getId())).append("}\n");
        }
        plan.getSources().forEach(source -> text.append(textLogicalPlan(source, types, metadata, estimatedStatsAndCosts, session, level + 1, verbose)));
        return text.toString();
    }
}

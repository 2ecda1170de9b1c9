// Stand-in for the in-memory connector's plan optimizer: merges a cross join of two plain scans of its catalog into
// one scan whose handle carries the pushed-down statement.
package io.braberix.metadata;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ConnectorPlanOptimizer;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.operator.ReuseExchangeOperator;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;
import io.braberix.spi.plan.Symbol;
import io.braberix.spi.plan.TableScanNode;
import io.braberix.sql.planner.plan.JoinNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class InMemoryPlanOptimizer
        implements ConnectorPlanOptimizer
{
    @Override
    public PlanNode optimize(PlanNode maxSubplan, PlanNodeIdAllocator idAllocator)
    {
        PlanNode node = maxSubplan.replaceChildren(maxSubplan.getSources().stream().map(source -> optimize(source, idAllocator)).collect(Collectors.toList()));
        if (!(node instanceof JoinNode) || !node.getSources().stream().allMatch(source -> source instanceof TableScanNode
                && ((TableScanNode) source).getTable().getConnectorHandle().getOptimizedScanStatement().isEmpty())) {
            return node;
        }
        TableScanNode left = (TableScanNode) node.getSources().get(0);
        TableScanNode right = (TableScanNode) node.getSources().get(1);
        Map<Symbol, ColumnHandle> assignments = new LinkedHashMap<>(left.getAssignments());
        assignments.putAll(right.getAssignments());
        String statement = String.format("SELECT %s FROM %s CROSS JOIN %s",
                node.getOutputSymbols().stream().map(symbol -> quote(((InMemoryMetadata.InMemoryColumnHandle) assignments.get(symbol)).getName()))
                        .collect(Collectors.joining(", ")),
                quote(left.getTable().getConnectorHandle().getSchemaPrefixedTableName()),
                quote(right.getTable().getConnectorHandle().getSchemaPrefixedTableName()));
        TableHandle handle = new TableHandle(left.getTable().getCatalogName(),
                new InMemoryMetadata.InMemoryTableHandle(((InMemoryMetadata.InMemoryTableHandle) left.getTable().getConnectorHandle()).getTable(), Optional.of(statement)));
        return TableScanNode.newInstance(idAllocator.getNextId(), handle, node.getOutputSymbols(), assignments,
                ReuseExchangeOperator.STRATEGY.REUSE_STRATEGY_DEFAULT, new UUID(0, 0), 0, false);
    }

    private static String quote(String name)
    {
        return "\"" + name.replace(".", "\".\"") + "\"";
    }
}

// Stand-in for the engine's TableScanNode: reads a table, each output symbol assigned to a column.
package io.braberix.spi.plan;

import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.operator.ReuseExchangeOperator;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A leaf node with no sources whose replaceChildren returns itself; visitors get visitTableScan,
 * and toString appends any pushed-down statement.
 */
public final class TableScanNode
        extends PlanNode
{
    private final TableHandle table;
    private final List<Symbol> outputSymbols;
    private final Map<Symbol, ColumnHandle> assignments;

    private TableScanNode(PlanNodeId id, TableHandle table, List<Symbol> outputSymbols, Map<Symbol, ColumnHandle> assignments)
    {
        super(id);
        this.table = table;
        this.outputSymbols = outputSymbols;
        this.assignments = assignments;
    }

    public static TableScanNode newInstance(PlanNodeId id, TableHandle table, List<Symbol> outputs, Map<Symbol, ColumnHandle> assignments,
            ReuseExchangeOperator.STRATEGY strategy, UUID reuseTableScanMappingId, int consumerTableScanNodeCount, boolean forDelete)
    {
        return new TableScanNode(id, table, outputs, assignments);
    }

    public TableHandle getTable()
    {
        return table;
    }

    public Map<Symbol, ColumnHandle> getAssignments()
    {
        return assignments;
    }

    @Override
    public List<PlanNode> getSources()
    {
        return List.of();
    }

    @Override
    public List<Symbol> getOutputSymbols()
    {
        return outputSymbols;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        return this;
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitTableScan(this, context);
    }

    @Override
    public String toString()
    {
        return "TableScan[" + table + table.getConnectorHandle().getOptimizedScanStatement().map(sql -> ", pushed down: " + sql).orElse("") + "]";
    }
}

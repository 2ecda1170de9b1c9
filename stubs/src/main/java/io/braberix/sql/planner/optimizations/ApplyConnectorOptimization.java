// Stand-in for the engine's ApplyConnectorOptimization: hands each largest subplan that reads the tables of only one
// catalog to that catalog's connector optimizers.
package io.braberix.sql.planner.optimizations;

import io.braberix.Session;
import io.braberix.execution.warnings.WarningCollector;
import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ConnectorPlanOptimizer;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;
import io.braberix.spi.plan.TableScanNode;
import io.braberix.sql.planner.PlanSymbolAllocator;
import io.braberix.sql.planner.TypeProvider;
import io.braberix.sql.planner.plan.OutputNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ApplyConnectorOptimization
        implements PlanOptimizer
{
    private final Supplier<Map<CatalogName, Set<ConnectorPlanOptimizer>>> connectorOptimizersSupplier;

    public ApplyConnectorOptimization(Supplier<Map<CatalogName, Set<ConnectorPlanOptimizer>>> connectorOptimizersSupplier)
    {
        this.connectorOptimizersSupplier = connectorOptimizersSupplier;
    }

    @Override
    public PlanNode optimize(PlanNode plan, Session session, TypeProvider types, PlanSymbolAllocator planSymbolAllocator, PlanNodeIdAllocator idAllocator,
            WarningCollector warningCollector)
    {
        return optimize(plan, connectorOptimizersSupplier.get(), idAllocator);
    }

    private PlanNode optimize(PlanNode node, Map<CatalogName, Set<ConnectorPlanOptimizer>> optimizers, PlanNodeIdAllocator idAllocator)
    {
        List<TableScanNode> scans = PlanNodeSearcher.searchFrom(node).where(TableScanNode.class::isInstance).findAll();
        Set<CatalogName> catalogs = scans.stream().map(scan -> scan.getTable().getCatalogName()).collect(Collectors.toSet());
        if (!(node instanceof OutputNode) && catalogs.size() == 1) {
            PlanNode optimized = node;
            for (ConnectorPlanOptimizer optimizer : optimizers.getOrDefault(catalogs.iterator().next(), Set.of())) {
                optimized = optimizer.optimize(optimized, idAllocator);
            }
            return optimized;
        }
        return node.replaceChildren(node.getSources().stream().map(source -> optimize(source, optimizers, idAllocator)).collect(Collectors.toList()));
    }
}

// Stand-in for the engine's PlanOptimizer: one rewrite of a query plan.
package io.braberix.sql.planner.optimizations;

import io.braberix.Session;
import io.braberix.execution.warnings.WarningCollector;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;
import io.braberix.sql.planner.PlanSymbolAllocator;
import io.braberix.sql.planner.TypeProvider;

public interface PlanOptimizer
{
    PlanNode optimize(PlanNode plan, Session session, TypeProvider types, PlanSymbolAllocator planSymbolAllocator, PlanNodeIdAllocator idAllocator,
            WarningCollector warningCollector);
}

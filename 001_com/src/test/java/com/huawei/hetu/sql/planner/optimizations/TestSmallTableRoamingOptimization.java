/*
 * Tests the small-table roaming optimization against in-memory catalogs. The constructor creates
 * five tables in catalogs big, small and plain. Each test joins two table scans under an output
 * node and runs a fresh optimization on it with a session of given properties. It then inspects
 * the returned plan, the tables that remain and, where the rewrite applies, the session and the
 * live threads. One test covers the rewrite; the other covers the cases where the plan must come
 * back unchanged with no copy left.
 */
package com.huawei.hetu.sql.planner.optimizations;

import io.braberix.Session;
import io.braberix.cost.CostCalculator;
import io.braberix.cost.StatsCalculator;
import io.braberix.dispatcher.DispatchManager;
import io.braberix.execution.QueryManager;
import io.braberix.execution.warnings.WarningCollector;
import io.braberix.metadata.InMemoryMetadata;
import io.braberix.metadata.InMemoryPlanOptimizer;
import io.braberix.operator.ExchangeClientSupplier;
import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.operator.ReuseExchangeOperator;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;
import io.braberix.spi.plan.Symbol;
import io.braberix.spi.plan.TableScanNode;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.UnknownType;
import io.braberix.spi.type.VarcharType;
import io.braberix.sql.analyzer.FeaturesConfig;
import io.braberix.sql.planner.ConnectorPlanOptimizerManager;
import io.braberix.sql.planner.PlanSymbolAllocator;
import io.braberix.sql.planner.plan.JoinNode;
import io.braberix.sql.planner.plan.OutputNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import static io.braberix.sql.planner.optimizations.PlanNodeSearcher.searchFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TestSmallTableRoamingOptimization
{
    private final InMemoryMetadata metadata = new InMemoryMetadata();
    private final QueryManager queryManager = new QueryManager();
    private final ConnectorPlanOptimizerManager optimizerManager = new ConnectorPlanOptimizerManager();
    private final PlanNodeIdAllocator idAllocator = new PlanNodeIdAllocator();
    private final PlanSymbolAllocator symbolAllocator = new PlanSymbolAllocator();
    /**
     * Symbols by column name, shared by every scan, so the same column name always yields the same
     * symbol.
     */
    private final Map<String, Symbol> symbols = new HashMap<>();

    public TestSmallTableRoamingOptimization()
    {
        // Only catalog big is added with true; the tests expect a rewrite only when the large
        // table is in big.
        metadata.addCatalog("big", true);
        metadata.addCatalog("small", false);
        metadata.addCatalog("plain", false);
        table("big.s.orders", 1000, "orderkey", "clerk");
        table("small.s.nation", 25, "nationkey", "name");
        table("big.s.region", 5, "regionkey", "rname");
        table("plain.s.lineitem", 1000, "linenumber", "comment");
        // A fifth table with a column of unknown type and no rows, used for the case where
        // creating the copy fails.
        metadata.createTable("small", new ConnectorTableMetadata(new QualifiedObjectName("small", "s", "odd").asSchemaTableName(),
                List.of(new ColumnMetadata("oddkey", BigintType.BIGINT), new ColumnMetadata("mystery", UnknownType.UNKNOWN))));
    }

    @Test
    public void testSmallTableIsCopiedAndPlanPushedDown()
            throws InterruptedException
    {
        // Gives catalog big a connector optimizer that can merge the two scans into one.
        optimizerManager.addPlanOptimizer(new CatalogName("big"), new InMemoryPlanOptimizer());
        // With 1000 orders rows against 25 nation rows, a 1kB big-table size and a ratio of 10,
        // the rewrite is expected to apply.
        Session session = session(Map.of("small_table_roaming_big_table_size", "1kB", "small_table_roaming_size_ratio", "10"));
        PlanNode plan = join("big.s.orders", "small.s.nation");

        PlanNode optimized = optimize(plan, session);

        List<TableScanNode> scans = searchFrom(optimized).where(TableScanNode.class::isInstance).findAll();
        assertEquals(1, scans.size());
        assertEquals("big", scans.get(0).getTable().getCatalogName().getCatalogName());
        // The single scan's pushed-down statement must select from orders cross-joined with a
        // schema-s table named tmp_small_ followed by word characters.
        assertTrue(scans.get(0).getTable().getConnectorHandle().getOptimizedScanStatement().get().matches("SELECT .* FROM \"s\".\"orders\" CROSS JOIN \"s\".\"tmp_small_\\w+\""));
        List<QualifiedObjectName> copies = tablesLeft().stream().filter(name -> name.getObjectName().startsWith("tmp_small_")).collect(Collectors.toList());
        assertEquals(1, copies.size());
        // Checked right after optimize returns, so the copy must already be filled by then.
        assertEquals(metadata.getTable(new QualifiedObjectName("small", "s", "nation")).get().getRows(), metadata.getTable(copies.get(0)).get().getRows());
        // The copy is recorded as the session's one temporary table.
        assertEquals(List.of(copies.get(0).toString()), session.getTemporaryTableHandles().stream().map(TableHandle::getFullyQualifiedName).collect(Collectors.toList()));
        // Waits up to 50 × 100 ms = 5 s for threads named small-table-roaming- to end.
        for (int wait = 0; wait < 50 && roamingThreads() > 0; wait++) {
            Thread.sleep(100);
        }
        assertEquals(0, roamingThreads());
    }

    @Test(timeout = 60_000)
    public void testOriginalPlanKeptAndNothingLeftBehind()
            throws InterruptedException
    {
        // Cases in order: roaming disabled in the session, both tables in big, the large table in
        // plain, ratio 1000, and no big-table size.
        assertUnchanged(join("big.s.orders", "small.s.nation"),
                session(Map.of("small_table_roaming_enabled", "false", "small_table_roaming_big_table_size", "1kB", "small_table_roaming_size_ratio", "10")));
        Session session = session(Map.of("small_table_roaming_big_table_size", "1kB", "small_table_roaming_size_ratio", "10"));
        assertUnchanged(join("big.s.orders", "big.s.region"), session);
        assertUnchanged(join("plain.s.lineitem", "small.s.nation"), session);
        assertUnchanged(join("big.s.orders", "small.s.nation"), session(Map.of("small_table_roaming_big_table_size", "1kB", "small_table_roaming_size_ratio", "1000")));
        assertUnchanged(join("big.s.orders", "small.s.nation"), session(Map.of("small_table_roaming_size_ratio", "10")));
        // no connector optimizer of catalog big merges the scans, so the copy made for the rewrite is dropped again
        assertUnchanged(join("big.s.orders", "small.s.nation"), session);

        // From here big has a connector optimizer, so only the failing CREATE stops the rewrite.
        optimizerManager.addPlanOptimizer(new CatalogName("big"), new InMemoryPlanOptimizer());
        // the CREATE of the copy fails at dispatch, so the query manager never knows that query
        assertUnchanged(join("big.s.orders", "small.s.odd"), session);
    }

    private void assertUnchanged(PlanNode plan, Session session)
            throws InterruptedException
    {
        // assertSame requires the very input node back, not an equal one.
        assertSame(plan, optimize(plan, session));
        // Copies may be dropped after optimize returns, so this polls up to 100 × 100 ms = 10 s
        // until only the constructor's five tables remain.
        for (int wait = 0; wait < 100 && tablesLeft().size() > 5; wait++) {
            Thread.sleep(100);
        }
        assertEquals(5, tablesLeft().size());
    }

    private PlanNode optimize(PlanNode plan, Session session)
    {
        // A fresh optimization per call, with the feature enabled in FeaturesConfig, so only
        // session properties turn it off.
        return new SmallTableRoamingOptimization(metadata, optimizerManager, queryManager, new ExchangeClientSupplier(queryManager),
                new FeaturesConfig().setSmallTableRoamingEnabled(true), new StatsCalculator(metadata), new CostCalculator())
                .optimize(plan, session, symbolAllocator.getTypes(), symbolAllocator, idAllocator, WarningCollector.NOOP);
    }

    private static long roamingThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("small-table-roaming-")).count();
    }

    private Session session(Map<String, String> properties)
    {
        // The DispatchManager shares this test's metadata and query manager, so statements the
        // session dispatches act on the in-memory tables.
        return new Session("alice", Optional.empty(), Optional.empty(), properties, new DispatchManager(metadata, queryManager));
    }

    private List<QualifiedObjectName> tablesLeft()
    {
        List<QualifiedObjectName> tables = new ArrayList<>();
        List.of("big", "small", "plain").forEach(catalog -> tables.addAll(metadata.listTables(catalog)));
        return tables;
    }

    /**
     * Splits catalog.schema.table, creates a bigint key and a varchar text column, and inserts
     * rows one at a time. For example, table("small.s.nation", 25, "nationkey", "name") inserts
     * (0, "name0") to (24, "name24").
     */
    private void table(String name, int rows, String key, String text)
    {
        String[] parts = name.split("\\.");
        QualifiedObjectName table = new QualifiedObjectName(parts[0], parts[1], parts[2]);
        metadata.createTable(parts[0], new ConnectorTableMetadata(table.asSchemaTableName(),
                List.of(new ColumnMetadata(key, BigintType.BIGINT), new ColumnMetadata(text, VarcharType.VARCHAR))));
        for (long row = 0; row < rows; row++) {
            metadata.insert(table, List.of(List.of(row, text + row)));
        }
    }

    private PlanNode join(String left, String right)
    {
        PlanNode join = new JoinNode(idAllocator.getNextId(), scan(left), scan(right));
        // Output column names are the join's symbol names, in the join's output order.
        return new OutputNode(idAllocator.getNextId(), join, join.getOutputSymbols().stream().map(Symbol::getName).collect(Collectors.toList()), join.getOutputSymbols());
    }

    private TableScanNode scan(String name)
    {
        String[] parts = name.split("\\.");
        TableHandle handle = metadata.getTableHandle(null, new QualifiedObjectName(parts[0], parts[1], parts[2])).get();
        Map<Symbol, ColumnHandle> assignments = new LinkedHashMap<>();
        Map<String, Type> types = new HashMap<>();
        // Column types come from the table metadata, keyed by column name, to type each new
        // symbol.
        metadata.getTableMetadata(null, handle).getColumns().forEach(column -> types.put(column.getName(), column.getType()));
        metadata.getColumnHandles(null, handle).forEach((column, columnHandle) -> assignments.put(symbol(column, types.get(column)), columnHandle));
        // The remaining arguments are fixed values shared by every scan.
        return TableScanNode.newInstance(idAllocator.getNextId(), handle, new ArrayList<>(assignments.keySet()), assignments,
                ReuseExchangeOperator.STRATEGY.REUSE_STRATEGY_DEFAULT, new UUID(0, 0), 0, false);
    }

    private Symbol symbol(String name, Type type)
    {
        // computeIfAbsent asks the allocator only on the first use of a name.
        // SmallTableRoamingRewrittenResult maps the copy's columns back to symbols by name, which
        // fits only if a name always means one symbol.
        return symbols.computeIfAbsent(name, column -> symbolAllocator.newSymbol(column, type));
    }
}

/*
 * Runs four demonstrations from main in a fixed order: two approximate aggregations, two DDL
 * tasks, a plan rewrite and a listing of catalog files. The two middle steps share one static
 * InMemoryMetadata, and each registers its own catalogs and tables there, so the hive catalog from
 * alterTable is still present when smallTableRoaming adds big and small. Each step prints to
 * standard output. main ends the process explicitly, with status 0 after the last step or 2 when
 * there are too few arguments.
 */
package example;

import com.huawei.hetu.sql.planner.optimizations.SmallTableRoamingOptimization;

import io.braberix.Session;
import io.braberix.catalog.CatalogFileUtils;
import io.braberix.cost.CachingCostProvider;
import io.braberix.cost.CachingStatsProvider;
import io.braberix.cost.CostCalculator;
import io.braberix.cost.StatsAndCosts;
import io.braberix.cost.StatsCalculator;
import io.braberix.dispatcher.DispatchManager;
import io.braberix.execution.AlterAddReplaceColumnsTask;
import io.braberix.execution.AlterFileFormatTask;
import io.braberix.execution.DataDefinitionTask;
import io.braberix.execution.QueryManager;
import io.braberix.execution.QueryStateMachine;
import io.braberix.execution.warnings.WarningCollector;
import io.braberix.heuristicindex.HeuristicIndexerManager;
import io.braberix.metadata.InMemoryMetadata;
import io.braberix.metadata.InMemoryPlanOptimizer;
import io.braberix.operator.ExchangeClientSupplier;
import io.braberix.operator.aggregation.AggregationDriver;
import io.braberix.operator.aggregation.ApproximateMedianAggregation;
import io.braberix.operator.aggregation.PercentileDoubleApproximateAggregations;
import io.braberix.security.AllowAllAccessControl;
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
import io.braberix.spi.type.StandardTypes;
import io.braberix.spi.type.VarcharType;
import io.braberix.sql.analyzer.FeaturesConfig;
import io.braberix.sql.planner.ConnectorPlanOptimizerManager;
import io.braberix.sql.planner.PlanSymbolAllocator;
import io.braberix.sql.planner.TypeProvider;
import io.braberix.sql.planner.plan.JoinNode;
import io.braberix.sql.planner.plan.OutputNode;
import io.braberix.sql.planner.planprinter.PlanPrinter;
import io.braberix.sql.tree.AlterAddReplaceColumns;
import io.braberix.sql.tree.AlterFileFormat;
import io.braberix.sql.tree.ColumnDefinition;
import io.braberix.sql.tree.Identifier;
import io.braberix.sql.tree.QualifiedName;
import io.braberix.sql.tree.Statement;
import io.braberix.transaction.TransactionManager;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Does the engine's part for the engine-hosted jobs, on the stand-ins: the two aggregations over the numbers given,
 * ADD COLUMNS and SET FILEFORMAT on an in-memory table, the small-table roaming optimizer on a plan that joins tables
 * of two catalogs, and the catalog file helpers on the folder given.
 */
public final class EngineJobs
{
    /**
     * Every catalog, table and partition created below lives for the whole run, because nothing
     * here removes them.
     */
    private static final InMemoryMetadata METADATA = new InMemoryMetadata();

    private EngineJobs() {}

    public static void main(String[] args)
    {
        // Needs the folder plus at least one number. For the arguments "conf 1.5 2 3", the numbers
        // are 1.5, 2 and 3, and conf is used only by the final step.
        if (args.length < 2) {
            System.err.println("usage: EngineJobs <catalog folder> <number>...");
            System.exit(2);
        }
        aggregations(Arrays.copyOfRange(args, 1, args.length));
        alterTable();
        smallTableRoaming();
        catalogFiles(args[0]);
        System.exit(0);
    }

    /**
     * Feeds each number into two drivers, each with its own state from newState, and reads each
     * output once after all rows are added. The types given to each driver match the values passed
     * to addRow: one double for the median, and for the percentile the value, the fixed 0.5 and
     * the fixed 100. A number that Double.parseDouble rejects throws NumberFormatException here,
     * before any later step runs.
     */
    private static void aggregations(String[] numbers)
    {
        AggregationDriver median = new AggregationDriver(ApproximateMedianAggregation.class, StandardTypes.DOUBLE);
        AggregationDriver percentile = new AggregationDriver(PercentileDoubleApproximateAggregations.class, StandardTypes.DOUBLE, StandardTypes.DOUBLE, StandardTypes.BIGINT);
        Object medianState = median.newState();
        Object percentileState = percentile.newState();
        for (String number : numbers) {
            median.addRow(medianState, Double.parseDouble(number));
            percentile.addRow(percentileState, Double.parseDouble(number), 0.5, 100L);
        }
        System.out.println("approx_median(x) = " + median.output(medianState));
        System.out.println("percentile_approx(x, 0.5, 100) = " + percentile.output(percentileState));
    }

    private static void alterTable()
    {
        METADATA.addCatalog("hive", false);
        // Creates hive.sales.orders with columns id and dt and no rows. It then swaps dt in the
        // table's own column list for a column marked PARTITION_KEY, which relies on getColumns
        // returning the live, mutable list, and registers one partition.
        QualifiedObjectName orders = createTable("hive.sales.orders", 0, "id", "dt");
        METADATA.getTable(orders).get().getColumns().set(1, new ColumnMetadata("dt", VarcharType.VARCHAR, true, null, InMemoryMetadata.PARTITION_KEY, false, Map.of()));
        METADATA.getTable(orders).get().addPartition(Map.of("dt", "2020-01-01"));
        // The default catalog hive and schema sales let the one-part name orders in both
        // statements stand for hive.sales.orders.
        Session session = new Session("example", Optional.of("hive"), Optional.of("sales"), Map.of(), null);
        // Adds a nullable varchar column named note with the comment free text; printTable then
        // shows the column list after the task ran.
        execute(new AlterAddReplaceColumnsTask(), new AlterAddReplaceColumns(QualifiedName.of("orders"), Optional.empty(),
                List.of(new ColumnDefinition(new Identifier("note"), "varchar", true, List.of(), Optional.of("free text"))), false, AlterAddReplaceColumns.RequestType.ADD), session);
        printTable("ALTER TABLE orders ADD COLUMNS (note varchar COMMENT 'free text')", orders);
        execute(new AlterFileFormatTask(), new AlterFileFormat(QualifiedName.of("orders"), Optional.empty(), "ORC"), session);
        printTable("ALTER TABLE orders SET FILEFORMAT ORC", orders);
    }

    /**
     * Each task run gets a new transaction manager, state machine and indexer manager, and
     * allow-all access control, with an empty parameter list; only METADATA carries changes from
     * one run to the next.
     */
    private static <T extends Statement> void execute(DataDefinitionTask<T> task, T statement, Session session)
    {
        task.execute(statement, new TransactionManager(), METADATA, new AllowAllAccessControl(), new QueryStateMachine(session), List.of(), new HeuristicIndexerManager());
    }

    private static void printTable(String statement, QualifiedObjectName name)
    {
        // Optional.get throws NoSuchElementException if the table was never registered.
        InMemoryMetadata.Table table = METADATA.getTable(name).get();
        System.out.println(statement + "\n    columns: " + table.getColumns() + "\n    format: " + table.getFileFormat());
    }

    private static void smallTableRoaming()
    {
        // Registers the two catalogs the join reads from; only big gets a connector plan
        // optimizer.
        METADATA.addCatalog("big", true);
        METADATA.addCatalog("small", false);
        QueryManager queryManager = new QueryManager();
        ConnectorPlanOptimizerManager optimizerManager = new ConnectorPlanOptimizerManager();
        optimizerManager.addPlanOptimizer(new CatalogName("big"), new InMemoryPlanOptimizer());
        // Enables roaming with a 1kB big-table threshold and a size ratio of 10. It also gives the
        // session a DispatchManager over the same metadata and query manager that the optimizer
        // receives.
        Session session = new Session("example", Optional.empty(), Optional.empty(), Map.of("small_table_roaming_enabled", "true",
                "small_table_roaming_big_table_size", "1kB", "small_table_roaming_size_ratio", "10"), new DispatchManager(METADATA, queryManager));
        PlanNodeIdAllocator idAllocator = new PlanNodeIdAllocator();
        PlanSymbolAllocator symbolAllocator = new PlanSymbolAllocator();
        // Argument evaluation order fixes the ids: the join takes the first, then the orders scan,
        // then the nation scan, and the output node below takes the fourth. Given row counts of
        // 1000 and 25, the shown StatsCalculator and CostCalculator estimate 1000 × 2 columns × 8
        // = 16000 bytes for the orders scan, 25 × 2 × 8 = 400 bytes for the nation scan, and 1000
        // × 25 = 25000 rows for the join.
        PlanNode join = new JoinNode(idAllocator.getNextId(), scan(createTable("big.s.orders", 1000, "orderkey", "clerk"), idAllocator, symbolAllocator),
                scan(createTable("small.s.nation", 25, "nationkey", "name"), idAllocator, symbolAllocator));
        // The output column names are the join's output symbol names, in the join's output order.
        PlanNode plan = new OutputNode(idAllocator.getNextId(), join, join.getOutputSymbols().stream().map(Symbol::getName).collect(Collectors.toList()), join.getOutputSymbols());
        StatsCalculator statsCalculator = new StatsCalculator(METADATA);
        TypeProvider types = symbolAllocator.getTypes();
        printPlan("Plan before small-table roaming", plan, session, types, statsCalculator);
        // The rewrite gets the same metadata and query manager as the session's dispatch manager,
        // a default FeaturesConfig and a fresh CostCalculator. The input plan is printed before
        // the call and the returned plan after it.
        PlanNode optimized = new SmallTableRoamingOptimization(METADATA, optimizerManager, queryManager, new ExchangeClientSupplier(queryManager),
                new FeaturesConfig(), statsCalculator, new CostCalculator()).optimize(plan, session, types, symbolAllocator, idAllocator, WarningCollector.NOOP);
        printPlan("Plan after small-table roaming", optimized, session, types, statsCalculator);
        // Shows whatever table handles the rewrite stored on the session; the list stays empty
        // unless something sets it.
        System.out.println("Temporary tables: " + session.getTemporaryTableHandles());
    }

    private static void printPlan(String title, PlanNode plan, Session session, TypeProvider types, StatsCalculator statsCalculator)
    {
        // New providers are built on each call, so estimates for the optimized plan are computed
        // afresh rather than taken from the first print.
        CachingStatsProvider stats = new CachingStatsProvider(statsCalculator, session, types);
        StatsAndCosts statsAndCosts = StatsAndCosts.create(plan, stats, new CachingCostProvider(new CostCalculator(), stats, Optional.empty(), session, types));
        System.out.print(title + ":\n" + PlanPrinter.textLogicalPlan(plan, types, METADATA, statsAndCosts, session, 1, false));
    }

    private static QualifiedObjectName createTable(String name, int rows, String key, String text)
    {
        // The name needs at least three dot-separated parts: fewer throw
        // ArrayIndexOutOfBoundsException, and any parts past the third are ignored.
        String[] parts = name.split("\\.");
        QualifiedObjectName table = new QualifiedObjectName(parts[0], parts[1], parts[2]);
        METADATA.createTable(parts[0], new ConnectorTableMetadata(table.asSchemaTableName(),
                List.of(new ColumnMetadata(key, BigintType.BIGINT), new ColumnMetadata(text, VarcharType.VARCHAR))));
        // Inserts one single-row batch per row. For example, row 3 of a table whose text column is
        // called name is (3, name3).
        for (long row = 0; row < rows; row++) {
            METADATA.insert(table, List.of(List.of(row, text + row)));
        }
        return table;
    }

    private static TableScanNode scan(QualifiedObjectName name, PlanNodeIdAllocator idAllocator, PlanSymbolAllocator symbolAllocator)
    {
        // The handle, column handle and table metadata lookups are all made with a null session.
        TableHandle handle = METADATA.getTableHandle(null, name).get();
        Map<String, ColumnHandle> columnHandles = METADATA.getColumnHandles(null, handle);
        // LinkedHashMap keeps the table's column order, so the scan's output symbols follow it,
        // for example orderkey then clerk.
        Map<Symbol, ColumnHandle> assignments = new LinkedHashMap<>();
        METADATA.getTableMetadata(null, handle).getColumns().forEach(column -> assignments.put(symbolAllocator.newSymbol(column.getName(), column.getType()),
                columnHandles.get(column.getName())));
        return TableScanNode.newInstance(idAllocator.getNextId(), handle, List.copyOf(assignments.keySet()), assignments,
                ReuseExchangeOperator.STRATEGY.REUSE_STRATEGY_DEFAULT, new UUID(0, 0), 0, false);
    }

    private static void catalogFiles(String folder)
    {
        System.out.println("Catalog files in " + folder + ":");
        List<File> files = CatalogFileUtils.getCatalogFiles(folder);
        if (files.isEmpty()) {
            System.out.println("    (none)");
        }
        for (File file : files) {
            System.out.println("    " + file.getName() + "  md5 " + CatalogFileUtils.getFileMd5Value(file));
            // The catalog name is the file name without a trailing .properties, so hive.properties
            // gives hive; a name without that suffix is used whole.
            String catalog = file.getName().replaceFirst("\\.properties$", "");
            for (File extension : CatalogFileUtils.getCatalogExtFiles(catalog, folder)) {
                System.out.println("        " + catalog + "/" + extension.getName() + "  md5 " + CatalogFileUtils.getFileMd5Value(extension));
            }
        }
    }
}

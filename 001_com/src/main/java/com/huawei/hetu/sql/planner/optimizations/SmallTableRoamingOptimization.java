/*
 * Rewrites a query plan whose table scans span more than one catalog, so that every table is read
 * from the catalog of one large table. Each other table that lives in a different catalog is
 * copied by side queries into a temporary table there, and its scan is pointed at that copy. The
 * rewriter first collects all scans. It picks the big table by estimated size and push-down
 * support, then runs a CheckCallBack per other table in parallel, which trial-creates the copy and
 * EXPLAINs its INSERT. It then creates the copies, swaps the scans through a Memo, runs the
 * connectors' logical optimizers and keeps the result only if a single scan remains; only then are
 * the copies filled by INSERT ... SELECT. Callbacks run through Runner on a per-rewrite thread
 * pool and share two concurrent result maps with the rewriter; a failure after the check phase
 * submits drops and returns the original plan.
 */
package com.huawei.hetu.sql.planner.optimizations;

import com.google.common.collect.ImmutableList;

import io.airlift.concurrent.SetThreadName;
import io.airlift.concurrent.Threads;
import io.airlift.log.Logger;
import io.airlift.units.DataSize;
import io.braberix.Session;
import io.braberix.cost.CachingCostProvider;
import io.braberix.cost.CachingStatsProvider;
import io.braberix.cost.CostCalculator;
import io.braberix.cost.CostProvider;
import io.braberix.cost.PlanNodeStatsEstimate;
import io.braberix.cost.StatsAndCosts;
import io.braberix.cost.StatsCalculator;
import io.braberix.cost.StatsProvider;
import io.braberix.dispatcher.DispatchManager;
import io.braberix.execution.QueryManager;
import io.braberix.execution.QueryState;
import io.braberix.execution.warnings.WarningCollector;
import io.braberix.memory.context.SimpleLocalMemoryContext;
import io.braberix.metadata.Metadata;
import io.braberix.operator.ExchangeClientSupplier;
import io.braberix.server.DefaultSessionContext;
import io.braberix.server.SessionContext;
import io.braberix.spi.QueryId;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.operator.ReuseExchangeOperator;
import io.braberix.spi.plan.GroupReference;
import io.braberix.spi.plan.PlanNode;
import io.braberix.spi.plan.PlanNodeIdAllocator;
import io.braberix.spi.plan.TableScanNode;
import io.braberix.sql.analyzer.FeaturesConfig;
import io.braberix.sql.planner.ConnectorPlanOptimizerManager;
import io.braberix.sql.planner.ConnectorPlanOptimizerManager.PlanPhase;
import io.braberix.sql.planner.PlanSymbolAllocator;
import io.braberix.sql.planner.TypeProvider;
import io.braberix.sql.planner.iterative.Memo;
import io.braberix.sql.planner.optimizations.ApplyConnectorOptimization;
import io.braberix.sql.planner.optimizations.PlanOptimizer;
import io.braberix.sql.planner.plan.OutputNode;
import io.braberix.sql.planner.plan.SimplePlanRewriter;
import io.braberix.sql.planner.planprinter.PlanPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.airlift.concurrent.Threads.threadsNamed;
import static io.braberix.execution.QueryState.FINISHED;
import static io.braberix.execution.QueryState.PLANNING;
import static io.braberix.memory.context.AggregatedMemoryContext.newSimpleAggregatedMemoryContext;
import static io.braberix.sql.planner.optimizations.PlanNodeSearcher.searchFrom;
import static java.lang.String.format;

/**
 * Holds only collaborators. Each optimize call builds a fresh rewriter, so per-query state
 * (collected scans, check and apply results, the thread pool) is never shared between queries.
 */
public class SmallTableRoamingOptimization
        implements PlanOptimizer
{
    private final Metadata metadata;
    private final ConnectorPlanOptimizerManager planOptimizerManager;
    private final QueryManager sqlQueryManager;
    private final ExchangeClientSupplier exchangeClientSupplier;
    private final FeaturesConfig featuresConfig;
    private final StatsCalculator statsCalculator;
    private final CostCalculator costCalculator;

    public SmallTableRoamingOptimization(Metadata metadata, ConnectorPlanOptimizerManager planOptimizerManager,
            QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier, FeaturesConfig featuresConfig,
            StatsCalculator statsCalculator, CostCalculator costCalculator)
    {
        this.metadata = metadata;
        this.planOptimizerManager = planOptimizerManager;
        this.sqlQueryManager = sqlQueryManager;
        this.exchangeClientSupplier = exchangeClientSupplier;
        this.featuresConfig = featuresConfig;
        this.statsCalculator = statsCalculator;
        this.costCalculator = costCalculator;
    }

    @Override
    public PlanNode optimize(PlanNode plan, Session session, TypeProvider types, PlanSymbolAllocator planSymbolAllocator, PlanNodeIdAllocator idAllocator, WarningCollector warningCollector)
    {
        Objects.requireNonNull(plan, "plan is null");
        Objects.requireNonNull(session, "session is null");
        Objects.requireNonNull(types, "types is null");
        Objects.requireNonNull(idAllocator, "idAllocator is null");

        // Without a query manager or an exchange client supplier the side queries that copy tables
        // cannot be run or read, so the plan is returned untouched.
        if (sqlQueryManager == null || exchangeClientSupplier == null) {
            return plan;
        }

        // The caching providers memoize stats and costs per node for this call only. The rewriter
        // uses them both for the size comparison and for the stats printed with the logged plans.
        StatsProvider statsProvider = new CachingStatsProvider(statsCalculator, session, types);
        CostProvider costProvider = new CachingCostProvider(costCalculator, statsProvider, Optional.empty(), session, types);
        SmallTableRoamingPlanRewriter rewriter = new SmallTableRoamingPlanRewriter(session, metadata, planOptimizerManager,
                sqlQueryManager, exchangeClientSupplier, featuresConfig, planSymbolAllocator, idAllocator, warningCollector, types, statsProvider, costProvider);
        try {
            return SimplePlanRewriter.rewriteWith(rewriter, plan);
        }
        finally {
            // Runs even when rewriting throws. shutdown accepts no new tasks but lets already
            // submitted ones finish, so rollbacks queued by doRollBack still drop their copies
            // after optimize returns.
            rewriter.stop();
        }
    }

    /**
     * Single-use rewriter. visitTableScan fills catalogs and tables while the descent from the
     * output node runs, and visitOutput then decides on roaming and performs it. Nothing clears
     * this state, so an instance must not be reused for another plan.
     */
    private static class SmallTableRoamingPlanRewriter
            extends SimplePlanRewriter<Void>
    {
        private static final Logger LOG = Logger.get(SmallTableRoamingPlanRewriter.class);
        private static final String CBO_TAG = "[CBO]";
        /**
         * Both constants act as thresholds: roaming needs more than one catalog and more than one
         * distinct table. After the checks, every table except the big one must have an entry in
         * smallTableApplyResults.
         */
        private static final int ONE_CATALOG = 1;
        private static final int ONE_TABLE = 1;

        private final Session session;
        private final Metadata metadata;
        private final ConnectorPlanOptimizerManager planOptimizerManager;
        private final DispatchManager dispatchManager;
        private final QueryManager sqlQueryManager;
        private final ExchangeClientSupplier exchangeClientSupplier;
        private final FeaturesConfig featuresConfig;
        private final PlanSymbolAllocator planSymbolAllocator;
        private final PlanNodeIdAllocator idAllocator;
        private final WarningCollector warningCollector;
        private final TypeProvider typeProvider;
        private final StatsProvider statsProvider;
        private final CostProvider costProvider;
        /**
         * Catalog names of every scan seen; duplicates collapse, so two scans in catalog A count
         * as one catalog.
         */
        private final Set<String> catalogs = new HashSet<>();
        /**
         * Keyed by fully qualified table name. putIfAbsent keeps the first scan per name, so a
         * table scanned twice counts once and is copied once.
         */
        private final Map<String, TableScanNode> tables = new HashMap<>();
        /**
         * Filled by CheckCallBack threads with one result per small table; a result marked not
         * applied stands for a table already in the big table's catalog. It is concurrent because
         * several pool threads put into it at the same time.
         */
        private final Map<String, SmallTableRoamingResult> smallTableApplyResults = new ConcurrentHashMap<>();
        /**
         * Filled by ApplyCallBack during the create pass with the handle and column handles of
         * each created copy, keyed by the small table's qualified name. exploreChildren looks
         * scans up here, and visitOutput passes the handles to the session.
         */
        private final Map<String, SmallTableRoamingRewrittenResult> smallTableRewrittenResults = new ConcurrentHashMap<>();
        /**
         * Pool of 5 threads on which checks, applies and rollbacks run; it is shut down once the plan is
         * rewritten, and the rollbacks already submitted still run.
         */
        private final ExecutorService executorService = Executors.newFixedThreadPool(5, Threads.threadsNamed("small-table-roaming-%s"));

        private SmallTableRoamingPlanRewriter(Session session, Metadata metadata, ConnectorPlanOptimizerManager planOptimizerManager,
                QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier, FeaturesConfig featuresConfig,
                PlanSymbolAllocator planSymbolAllocator, PlanNodeIdAllocator idAllocator, WarningCollector warningCollector, TypeProvider typeProvider, StatsProvider statsProvider, CostProvider costProvider)
        {
            this.session = session;
            this.metadata = metadata;
            this.planOptimizerManager = planOptimizerManager;
            // Taken from the session rather than from the optimizer. Every callback uses it to
            // create, register and watch its side queries.
            this.dispatchManager = session.getDispatchManager();
            this.sqlQueryManager = sqlQueryManager;
            this.exchangeClientSupplier = exchangeClientSupplier;
            this.featuresConfig = featuresConfig;
            this.planSymbolAllocator = planSymbolAllocator;
            this.idAllocator = idAllocator;
            this.warningCollector = warningCollector;
            this.typeProvider = typeProvider;
            this.statsProvider = statsProvider;
            this.costProvider = costProvider;
        }

        /**
         * Acts only at the root output node. The steps run in a fixed order: check, create copies,
         * swap scans, connector optimization, verification, then insert data. Every failure path
         * returns the original node; from the create pass on, failures also schedule drops of the
         * copies.
         */
        @Override
        public PlanNode visitOutput(OutputNode node, RewriteContext<Void> context)
        {
            if (isSmallTableRoamingEnabled()) {
                // The rewritten source is discarded. The call only makes the visitor walk every
                // TableScanNode below so catalogs and tables are filled before any decision, and
                // the later steps work on the original node.
                context.rewrite(node.getSource(), context.get());
                PlanNode rewrittenNode = node;
                if (isSmallTableRoamingExecutable()) {
                    // First apply pass: runs each CREATE TABLE and records the copy's handle. On
                    // failure doApply has already scheduled the rollback, so the original plan is
                    // returned directly.
                    if (!doApply(true)) {
                        return node;
                    }

                    // Registers every recorded copy handle on the session as a temporary table
                    // handle; this is skipped when no handle was recorded.
                    if (!smallTableRewrittenResults.values().isEmpty()) {
                        session.setTemporaryTableHandles(smallTableRewrittenResults.values().stream()
                                .map(SmallTableRoamingRewrittenResult::getHandle)
                                .collect(toImmutableList()));
                    }

                    // Each scan of a small table that has a created copy is replaced by a scan of
                    // that copy, while the node ids and output symbols stay as they were.
                    rewrittenNode = replaceLeafNode(rewrittenNode);
                    // Runs the connectors' logical-phase optimizers on the swapped plan.
                    // validateRewrittenPlan then accepts the outcome only if exactly one
                    // TableScanNode is left.
                    PlanNode optimizedNode = new ApplyConnectorOptimization(() -> planOptimizerManager.getOptimizers(PlanPhase.LOGICAL))
                            .optimize(rewrittenNode, session, typeProvider, planSymbolAllocator, idAllocator, warningCollector);
                    if (!validateRewrittenPlan(optimizedNode)) {
                        LOG.info("%s Can not rewrite plan for push down", CBO_TAG);
                        doRollBack();
                        return node;
                    }

                    rewrittenNode = optimizedNode;
                    // The INSERT pass runs only after the plan has passed validation, so no data
                    // is copied for a plan that is then thrown away.
                    if (!doApply(false)) {
                        return node;
                    }

                    // Both plans are printed with stats and costs computed from the rewritten
                    // plan, not from the original.
                    LOG.info("%s Pre-optimized plan is:\n%s", CBO_TAG,
                            PlanPrinter.textLogicalPlan(node, typeProvider, metadata, StatsAndCosts.create(rewrittenNode, statsProvider, costProvider),
                                    session, 0, false));
                    LOG.info("%s Post-optimized plan is:\n%s", CBO_TAG,
                            PlanPrinter.textLogicalPlan(rewrittenNode, typeProvider, metadata, StatsAndCosts.create(rewrittenNode, statsProvider, costProvider),
                                    session, 0, false));
                }
                // Also reached when roaming is enabled but not executable; rewrittenNode is then
                // still the original node.
                return rewrittenNode;
            }

            LOG.debug("%s Small table roaming is disabled", CBO_TAG);
            return node;
        }

        /**
         * Returns the scan unchanged. It only records the scan's catalog and table for the later
         * decision.
         */
        @Override
        public PlanNode visitTableScan(TableScanNode node, RewriteContext<Void> context)
        {
            catalogs.add(node.getTable().getCatalogName().getCatalogName());
            tables.putIfAbsent(node.getTable().getFullyQualifiedName(), node);
            return node;
        }

        /**
         * Called directly by optimize after every rewrite; the annotation adds nothing to that
         * path.
         */
        @PreDestroy
        public void stop()
        {
            executorService.shutdown();
        }

        /**
         * Picks the big table and checks all other tables. A table remains a big-table candidate
         * only if computeCost holds against every other table, and the first remaining candidate
         * whose connector supports push-down is chosen. Checks for the other tables run in
         * parallel. The method returns true only if all of them succeed and each other table has
         * stored a result.
         */
        private boolean isSmallTableRoamingExecutable()
        {
            if (catalogs.size() > ONE_CATALOG && tables.size() > ONE_TABLE) {
                Map<String, TableScanNode> candidates = new HashMap<>(tables);
                // One-element array so the lambdas can write the flag. Once computeCost fails for
                // a pair, the remaining comparisons for that candidate are skipped.
                final boolean[] continueFind = {true};
                // Check table with the biggest data size
                tables.forEach((candidateOfBiggestTable, candidateOfBiggestTableScanNode) -> {
                    tables.forEach((table, tableScanNode) -> {
                        if (continueFind[0] && !table.contentEquals(candidateOfBiggestTable)) {
                            // A candidate stays only while it beats every other table; see
                            // computeCost for the numbers.
                            continueFind[0] = computeCost(calculateDataSizeOfNode(candidateOfBiggestTableScanNode), calculateDataSizeOfNode(tableScanNode));
                            if (!continueFind[0]) {
                                candidates.remove(candidateOfBiggestTable);
                            }
                        }
                    });
                    // Reset before the next candidate. Without it, one failed candidate would
                    // leave every later candidate unchecked and therefore kept.
                    continueFind[0] = true;
                });

                // Empty when no table both reaches the configured size and exceeds every other
                // table by the configured ratio.
                if (candidates.isEmpty()) {
                    LOG.info("%s Small table roaming is not executable because the biggest table does not exist", CBO_TAG);
                    return false;
                }

                // If several candidates qualify, the iteration order of the HashMap decides which
                // one is taken.
                Optional<String> biggestTable = candidates.keySet().stream()
                        .filter(tableName -> metadata.isPushDownSupported(session, candidates.get(tableName).getTable()))
                        .findFirst();

                if (!biggestTable.isPresent()) {
                    LOG.info("%s Small table roaming is not executable because connector of the biggest table does not support push down", CBO_TAG);
                    return false;
                }

                String qualifiedNameOfBiggestTable = biggestTable.get();
                // The key is split back into catalog, schema and table. If it does not have
                // exactly three dot-separated parts, no check is submitted, futures stays empty
                // and the count test below fails.
                Optional<QualifiedObjectName> biggestTableName = createQualifiedObjectName(qualifiedNameOfBiggestTable);
                List<Future<Boolean>> futures = new ArrayList<>();
                biggestTableName.ifPresent(biggestQualifiedObjectName -> tables.forEach((smallTable, smallTableScanNode) -> {
                    // Every table whose name differs from the big table's is checked, including
                    // tables in the big table's catalog, which CheckCallBack records as needing no
                    // copy.
                    if (!biggestQualifiedObjectName.toString().contentEquals(smallTable)) {
                        futures.add(executorService.submit(new Runner<>(new CheckCallBack(
                                session,
                                dispatchManager,
                                sqlQueryManager,
                                exchangeClientSupplier,
                                typeProvider,
                                smallTable,
                                smallTableScanNode,
                                biggestQualifiedObjectName,
                                smallTableApplyResults))));
                    }
                }));

                // With tables A, B and C and A chosen, roaming proceeds only if both checks return
                // true and the map holds entries for B and C, since 3 == 2 + 1.
                boolean taskStatus = getTaskStatus(futures);
                if (taskStatus && tables.size() == smallTableApplyResults.size() + ONE_TABLE) {
                    LOG.info("%s Small table roaming to %s", CBO_TAG, qualifiedNameOfBiggestTable);
                    return true;
                }
            }

            LOG.debug("%s Small table roaming is not executable, catalog size[%s], table size[%s]", CBO_TAG, catalogs.size(), tables.size());
            return false;
        }

        /**
         * A session property overrides the feature config. Any value other than a case-insensitive
         * "true" turns roaming off.
         */
        private boolean isSmallTableRoamingEnabled()
        {
            if (session.getSystemProperties().containsKey("small_table_roaming_enabled")) {
                return Boolean.parseBoolean(session.getSystemProperties().get("small_table_roaming_enabled"));
            }

            return featuresConfig.isSmallTableRoamingEnabled();
        }

        /**
         * Estimated output size in bytes over the node's output symbols, read from the cached
         * stats.
         */
        private double calculateDataSizeOfNode(PlanNode node)
        {
            PlanNodeStatsEstimate statsEstimate = statsProvider.getStats(node);
            return statsEstimate.getOutputSizeInBytes(node.getOutputSymbols(), typeProvider);
        }

        /**
         * The first size must reach the configured big-table size and be at least ratio times the
         * second. With a 1GB threshold and ratio 10, 2GB against 100MB passes (2GB ≥ 1GB and ≥
         * 1000MB), while 2GB against 300MB fails (2GB < 3000MB). Any comparison with NaN is false,
         * so a NaN size on either side drops the candidate.
         */
        private boolean computeCost(double dataSizeOfBiggestTable, double dataSizeOfSmallTable)
        {
            return dataSizeOfBiggestTable >= getConfiguredBigTableSize()
                    && dataSizeOfBiggestTable >= dataSizeOfSmallTable * getConfiguredSizeRatio();
        }

        /**
         * The session value is parsed by DataSize.valueOf, so for example "1GB" means 1073741824
         * bytes. A malformed value throws, and the exception propagates out of the rewrite.
         */
        private double getConfiguredBigTableSize()
        {
            if (session.getSystemProperties().containsKey("small_table_roaming_big_table_size")) {
                return DataSize.valueOf(session.getSystemProperties().get("small_table_roaming_big_table_size")).toBytes();
            }

            return featuresConfig.getSmallTableRoamingBigTableSize().toBytes();
        }

        /**
         * Double.parseDouble throws NumberFormatException on a malformed session value, and that
         * exception propagates out of the rewrite.
         */
        private double getConfiguredSizeRatio()
        {
            if (session.getSystemProperties().containsKey("small_table_roaming_size_ratio")) {
                return Double.parseDouble(session.getSystemProperties().get("small_table_roaming_size_ratio"));
            }

            return featuresConfig.getSmallTableRoamingSizeRatio();
        }

        /**
         * Waits on the futures in list order. It returns false at the first false result,
         * interruption or exception, and leaves the later futures unwaited. A null or empty list
         * counts as success.
         */
        private boolean getTaskStatus(List<Future<Boolean>> tasks)
        {
            if (tasks != null && !tasks.isEmpty()) {
                for (Future<Boolean> task : tasks) {
                    try {
                        if (!task.get()) {
                            LOG.warn("%s Return 'false' in get task status", CBO_TAG);
                            return false;
                        }
                    }
                    catch (InterruptedException | ExecutionException e) {
                        LOG.warn("%s Error thrown in get task status : %s", CBO_TAG, e);
                        return false;
                    }
                }

                return true;
            }

            return true;
        }

        /**
         * Submits one ApplyCallBack per entry in smallTableApplyResults; entries marked not
         * applied return true at once. With applyCreate true each callback runs its CREATE and
         * stores the copy's handle; with false it runs its INSERT.
         */
        private boolean doApply(boolean applyCreate)
        {
            List<Future<Boolean>> futures = new ArrayList<>();
            smallTableApplyResults.forEach((smallTable, applyResult) -> futures.add(executorService.submit(new Runner<>(new ApplyCallBack(
                    session,
                    metadata,
                    dispatchManager,
                    sqlQueryManager,
                    exchangeClientSupplier,
                    smallTable,
                    applyResult,
                    smallTableRewrittenResults,
                    applyCreate)))));

            boolean taskStatus = getTaskStatus(futures);
            if (!taskStatus) {
                // Every apply is awaited first, so that no drop runs before a create still running.
                futures.forEach(future -> getTaskStatus(ImmutableList.of(future)));
                // Drops every applied copy, including those whose own apply succeeded.
                doRollBack();
                return false;
            }

            return true;
        }

        /**
         * Submits one RollBackCallBack per result without keeping the futures, so rewriting
         * returns while the drops may still be running. The shutdown in stop lets them finish.
         */
        private void doRollBack()
        {
            smallTableApplyResults.values().forEach(result -> executorService.submit(new Runner<>(new RollBackCallBack(
                    session,
                    dispatchManager,
                    sqlQueryManager,
                    exchangeClientSupplier,
                    result))));
        }

        /**
         * Walks the memo from a group down through GroupReference children. A child that resolves
         * to a scan of a table with a created copy is replaced in place; other scans are left
         * alone, and children that are not scans are explored recursively. The group passed in is
         * only read for its sources, so the root itself is never replaced.
         */
        private void exploreChildren(Memo memo, int group)
        {
            PlanNode expression = memo.getNode(group);
            for (PlanNode child : expression.getSources()) {
                if (child instanceof GroupReference) {
                    if (memo.resolve((GroupReference) child) instanceof TableScanNode) {
                        TableScanNode old = (TableScanNode) memo.resolve((GroupReference) child);
                        if (smallTableRewrittenResults.containsKey(old.getTable().getFullyQualifiedName())) {
                            SmallTableRoamingRewrittenResult rewrittenResult = smallTableRewrittenResults.get(old.getTable().getFullyQualifiedName());
                            // The new scan keeps the old node id and output symbols, so the nodes
                            // above are unaffected. The copy's columns carry those symbol names,
                            // because CheckCallBack built its definition from them.
                            memo.replace(((GroupReference) child).getGroupId(), TableScanNode.newInstance(old.getId(), rewrittenResult.getHandle(), old.getOutputSymbols(),
                                    rewrittenResult.getAssignments(), ReuseExchangeOperator.STRATEGY.REUSE_STRATEGY_DEFAULT, new UUID(0, 0), 0, false), getClass().getName());
                        }
                    }
                    else {
                        exploreChildren(memo, ((GroupReference) child).getGroupId());
                    }
                }
            }
        }

        /**
         * Wraps the plan in a Memo so groups can be replaced in place, and extracts a plain plan
         * tree afterwards.
         */
        private PlanNode replaceLeafNode(PlanNode root)
        {
            Memo memo = new Memo(idAllocator, root);
            exploreChildren(memo, memo.getRootGroup());
            return memo.extract();
        }

        /**
         * Counts scans anywhere in the tree. Zero scans or two and more reject the plan, and
         * visitOutput answers a rejection with a rollback.
         */
        private boolean validateRewrittenPlan(PlanNode root)
        {
            List<TableScanNode> scanNodes = searchFrom(root).where(TableScanNode.class::isInstance).findAll();
            return scanNodes != null && scanNodes.size() == 1;
        }
    }

    /**
     * Splits on every dot, so "cat.sch.tbl" gives three parts and a name. A name with fewer parts,
     * or with a dot inside a part, yields empty.
     */
    private static Optional<QualifiedObjectName> createQualifiedObjectName(String fullyQualifiedName)
    {
        Objects.requireNonNull(fullyQualifiedName, "fullyQualifiedName is null");
        String[] parts = fullyQualifiedName.split("\\.");
        if (parts.length == 3) {
            return Optional.of(new QualifiedObjectName(parts[0], parts[1], parts[2]));
        }

        return Optional.empty();
    }

    /**
     * onApply does the work and stop releases its resources; Runner calls stop after onApply in
     * every case.
     */
    private interface CallBack<T>
    {
        T onApply();

        void stop();
    }

    /**
     * Adapts a CallBack to Callable for the pool. The finally calls stop even when onApply throws,
     * and such an exception then surfaces as an ExecutionException from Future.get.
     */
    private static class Runner<T>
            implements Callable<T>
    {
        private final CallBack<T> callback;

        private Runner(CallBack<T> callback)
        {
            this.callback = callback;
        }

        @Override
        public T call()
        {
            try {
                return callback.onApply();
            }
            finally {
                callback.stop();
            }
        }
    }

    /**
     * Base for callbacks that run SQL statements as separate queries in the engine, one at a time,
     * blocking until each ends.
     */
    private abstract static class BaseCallBack
            implements CallBack<Boolean>
    {
        /**
         * Each callback has its own single-thread executor for draining query output, shut down when
         * the callback has run.
         */
        private final ExecutorService queryOutputConsumerExecutor = Executors.newSingleThreadExecutor(threadsNamed("query-output-consumer-%s"));
        private final SessionContext sessionContext;
        private final DispatchManager dispatchManager;
        private final QueryManager sqlQueryManager;
        private final ExchangeClientSupplier exchangeClientSupplier;
        protected final Session session;

        public BaseCallBack(Session session, SessionContext sessionContext, DispatchManager dispatchManager, QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier)
        {
            this.session = session;
            this.sessionContext = sessionContext;
            this.dispatchManager = dispatchManager;
            this.sqlQueryManager = sqlQueryManager;
            this.exchangeClientSupplier = exchangeClientSupplier;
        }

        /**
         * Creates a query for the statement through the dispatch manager and blocks until the
         * query manager reports it done; it throws unless the query ended FINISHED. For statements
         * that return rows, a task on this callback's executor waits until the query has reached
         * planning. It then creates a SmallTableRoamingQuery with a new exchange client for it.
         */
        protected void executeQuery(String statement, boolean hasOutput)
                throws Exception
        {
            QueryId queryId = dispatchManager.createQueryId();
            dispatchManager.createQuery(queryId, "slug", sessionContext, statement);
            // Shared by the consumer task and the polling loop below. It is set when the query
            // shows an error before reaching PLANNING, which ends both loops.
            AtomicBoolean failedBeforePlanning = new AtomicBoolean(false);
            if (hasOutput) {
                queryOutputConsumerExecutor.submit(() -> {
                    AtomicBoolean canExited = new AtomicBoolean(false);
                    AtomicBoolean prePlanning = new AtomicBoolean(true);
                    // Loops until the query is registered and has either moved to a state from
                    // PLANNING through FINISHED or carries an error code.
                    while (!canExited.get()) {
                        if (dispatchManager.isQueryRegistered(queryId)) {
                            dispatchManager.getQuery(queryId).addStateChangeListener(newState -> {
                                // Relies on the declaration order of QueryState. Any state between
                                // PLANNING and FINISHED counts as having passed planning.
                                if (newState.ordinal() >= PLANNING.ordinal() && newState.ordinal() <= FINISHED.ordinal()) {
                                    prePlanning.set(false);
                                    canExited.set(true);
                                }
                            });

                            if (dispatchManager.getQuery(queryId).getErrorCode().isPresent()) {
                                // An error seen before the listener reported a state from PLANNING
                                // on counts as a failure at dispatch.
                                if (prePlanning.get()) {
                                    failedBeforePlanning.set(true);
                                }

                                canExited.set(true);
                            }
                        }
                    }

                    // The output reader is attached only for a query that got past dispatch.
                    if (!failedBeforePlanning.get()) {
                        SmallTableRoamingQuery.create(sqlQueryManager,
                                queryId,
                                exchangeClientSupplier.get(new SimpleLocalMemoryContext(newSimpleAggregatedMemoryContext(), SmallTableRoamingOptimization.class.getSimpleName())));
                    }
                });
            }

            // Poll the query state until it is done
            boolean done = false;
            boolean success = false;
            // Polls every 500 ms. While the query manager does not know the query, polling
            // continues unless the query failed at dispatch, which it then never reaches.
            while (!failedBeforePlanning.get() && !done) {
                try {
                    Thread.sleep(500);
                    QueryState queryState = sqlQueryManager.getQueryState(queryId);
                    done = queryState.isDone();
                    // Recomputed on every pass, so it reflects the final state: only FINISHED
                    // counts as success.
                    success = (queryState == FINISHED);
                }
                catch (NoSuchElementException ignored) {
                    // Thrown while the query manager does not yet know the query. The loop ends
                    // only if the dispatcher has the query registered with an error code, and
                    // success then stays false.
                    done = dispatchManager.isQueryRegistered(queryId) && dispatchManager.getQuery(queryId).getErrorCode().isPresent();
                }
            }

            if (!success) {
                // Every outcome other than FINISHED, including a failure before planning, surfaces
                // as this exception; all callers catch it as Throwable.
                throw new RuntimeException(String.format("Failed query %s", statement));
            }
        }

        @PreDestroy
        public void stop()
        {
            // shutdownNow also interrupts the consumer task if it is still running.
            queryOutputConsumerExecutor.shutdownNow();
        }
    }

    /**
     * Runs one pass for one small table: either the CREATE of its copy in the big table's catalog,
     * or the INSERT that fills it. Entries not marked applied need no copy and succeed at once. On
     * any failure it tries to drop the copy and returns false.
     */
    private static class ApplyCallBack
            extends BaseCallBack
    {
        private static final Logger LOG = Logger.get(ApplyCallBack.class);
        private final Metadata metadata;
        private final String smallTable;
        private final SmallTableRoamingResult applyResult;
        private final Map<String, SmallTableRoamingRewrittenResult> rewrittenResults;
        private final boolean applyCreate;

        public ApplyCallBack(Session session, Metadata metadata, DispatchManager dispatchManager, QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier,
                String smallTable, SmallTableRoamingResult applyResult, Map<String, SmallTableRoamingRewrittenResult> rewrittenResults, boolean applyCreate)
        {
            super(session, new DefaultSessionContext(session, true), dispatchManager, sqlQueryManager, exchangeClientSupplier);
            this.metadata = metadata;
            this.smallTable = smallTable;
            this.applyResult = applyResult;
            this.rewrittenResults = rewrittenResults;
            this.applyCreate = applyCreate;
        }

        @Override
        public Boolean onApply()
        {
            if (!applyResult.isApplied()) {
                return true;
            }

            // The Optional getters are read only for applied results, which CheckCallBack builds
            // with the name and every statement set.
            try (SetThreadName ignored = new SetThreadName("ApplyCallBack-%s", applyResult.getTableName().get())) {
                if (applyCreate) {
                    // create table first
                    executeQuery(applyResult.getCreateStatement().get(), false);

                    // generate SmallTableRoamingRewrittenResult
                    metadata.getTableHandle(session, applyResult.getTableName().get())
                            .ifPresent(tableHandle -> {
                                // The handle is looked up after the CREATE has finished. If none
                                // is returned, nothing is stored, that table's scan stays
                                // unchanged in exploreChildren, and validation then sees more than
                                // one scan.
                                rewrittenResults.putIfAbsent(smallTable, new SmallTableRoamingRewrittenResult(tableHandle,
                                        metadata.getColumnHandles(session, tableHandle)));
                            });
                }
                else {
                    // Insert into table
                    executeQuery(applyResult.getInsertStatement().get(), true);
                }

                return true;
            }
            catch (Throwable t) {
                LOG.warn("Exception in Apply : ", t);
                // This drop finishes on this thread before false is returned, so it comes before
                // doApply's rollback issues its own DROP TABLE IF EXISTS for the same table.
                try {
                    // drop table
                    executeQuery(applyResult.getDropStatement().get(), false);
                }
                catch (Throwable e) {
                    LOG.warn("Failed to 'DROP TABLE' finally. Error message: %s", e);
                }

                return false;
            }
        }
    }

    /**
     * Drops the copy of one applied small table using the stored DROP TABLE IF EXISTS statement,
     * and returns false if that query fails.
     */
    private static class RollBackCallBack
            extends BaseCallBack
    {
        private static final Logger LOG = Logger.get(RollBackCallBack.class);
        private final SmallTableRoamingResult applyResult;

        public RollBackCallBack(Session session, DispatchManager dispatchManager, QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier, SmallTableRoamingResult applyResult)
        {
            super(session, new DefaultSessionContext(session, true), dispatchManager, sqlQueryManager, exchangeClientSupplier);
            this.applyResult = applyResult;
        }

        @Override
        public Boolean onApply()
        {
            if (!applyResult.isApplied()) {
                return true;
            }

            try (SetThreadName ignored = new SetThreadName("RollBackCallBack-%s", applyResult.getTableName().get())) {
                executeQuery(applyResult.getDropStatement().get(), false);
                return true;
            }
            catch (Throwable t) {
                LOG.warn("Exception in RollBack : ", t);
                return false;
            }
        }
    }

    /**
     * Decides for one small table whether it can be copied into the big table's catalog. A table
     * already in that catalog gets a not-applied result and passes. For any other catalog it
     * builds a target definition from the scan's output symbols and tries it out with
     * applySmallTable. It returns false when the table name cannot be split or the trial fails.
     */
    private static class CheckCallBack
            extends BaseCallBack
    {
        private static final Logger LOG = Logger.get(CheckCallBack.class);
        private final TypeProvider typeProvider;
        private final String smallTable;
        private final TableScanNode smallTableScanNode;
        private final QualifiedObjectName biggestTable;
        private final Map<String, SmallTableRoamingResult> applyResults;

        public CheckCallBack(Session session, DispatchManager dispatchManager, QueryManager sqlQueryManager, ExchangeClientSupplier exchangeClientSupplier, TypeProvider typeProvider,
                String smallTable, TableScanNode smallTableScanNode, QualifiedObjectName biggestTable, Map<String, SmallTableRoamingResult> applyResults)
        {
            super(session, new DefaultSessionContext(session, true), dispatchManager, sqlQueryManager, exchangeClientSupplier);
            this.typeProvider = typeProvider;
            this.smallTable = smallTable;
            this.smallTableScanNode = smallTableScanNode;
            this.biggestTable = biggestTable;
            this.applyResults = applyResults;
        }

        @Override
        public Boolean onApply()
        {
            try (SetThreadName ignored = new SetThreadName("CheckCallBack-%s", smallTable)) {
                if (!smallTableScanNode.getTable().getCatalogName().getCatalogName().contentEquals(biggestTable.getCatalogName())) {
                    Optional<QualifiedObjectName> smallTableName = createQualifiedObjectName(smallTable);
                    if (smallTableName.isPresent()) {
                        ImmutableList.Builder<ColumnMetadata> columns = ImmutableList.builder();
                        // Column names are the plan's symbol names, not the source column names.
                        // genInsertSql selects these names from the source unless the connector
                        // provides an optimized scan statement.
                        smallTableScanNode.getOutputSymbols().forEach(symbol -> columns.add(new ColumnMetadata(symbol.getName(), typeProvider.get(symbol))));
                        // A random UUID with its dashes removed gives tmp_small_ followed by 32
                        // hex digits, so every check uses its own name. The copy goes into the big
                        // table's schema.
                        String tableName = String.format("tmp_small_%s", UUID.randomUUID().toString().replace("-", ""));
                        ConnectorTableMetadata smallTarget = new ConnectorTableMetadata(new SchemaTableName(biggestTable.getSchemaName(), tableName), columns.build());
                        Optional<SmallTableRoamingResult> applicationResult = applySmallTable(smallTableScanNode, biggestTable.getCatalogName(), smallTarget);
                        if (applicationResult.isPresent()) {
                            applyResults.putIfAbsent(smallTable, applicationResult.get());
                            return true;
                        }
                    }

                    return false;
                }
                else {
                    applyResults.putIfAbsent(smallTable, new SmallTableRoamingResult(false));
                    return true;
                }
            }
        }

        /**
         * Trial run: creates the target table, then runs EXPLAIN on the INSERT, which is run with
         * hasOutput so its rows are consumed and a planning failure throws. The finally always
         * drops the table again, so no copy exists after a check. The returned result carries only
         * the target name and statements for the apply passes.
         */
        private Optional<SmallTableRoamingResult> applySmallTable(TableScanNode node, String catalogName, ConnectorTableMetadata tableMetadata)
        {
            try {
                // create
                executeQuery(genCreateSql(catalogName, tableMetadata), false);
                // check
                executeQuery("EXPLAIN " + genInsertSql(node, catalogName, tableMetadata), true);
                //apply
                return Optional.of(new SmallTableRoamingResult(true, createQualifiedObjectName(String.join(".", catalogName, tableMetadata.getTable().toString())).get(),
                        genCreateSql(catalogName, tableMetadata), genInsertSql(node, catalogName, tableMetadata), genDropSql(catalogName, tableMetadata)));
            }
            catch (Throwable e) {
                // Also reached when the joined target name does not split into three parts,
                // because get() on the empty Optional throws inside the try.
                LOG.warn("Failed to check apply small table %s. Error message: %s", node.getTable().getConnectorHandle().getSchemaPrefixedTableName(), e);
                return Optional.empty();
            }
            finally {
                try {
                    executeQuery(genDropSql(catalogName, tableMetadata), false);
                }
                catch (Throwable t) {
                    LOG.warn("Failed to 'DROP TABLE' finally. Error message: %s", t);
                }
            }
        }

        /**
         * For example, a non-nullable bigint column x gives "x bigint". Then " NOT NULL" is
         * appended; the name is not quoted.
         */
        private static String genColumnSql(ColumnMetadata column, String columnName)
        {
            StringBuilder sb = new StringBuilder()
                    .append(columnName)
                    .append(" ")
                    .append(column.getType().getDisplayName());
            if (!column.isNullable()) {
                sb.append(" NOT NULL");
            }
            return sb.toString();
        }

        /**
         * For example, CREATE TABLE cat.sch.tmp_small_... (a bigint, b varchar), with the name
         * parts and columns written unquoted.
         */
        private static String genCreateSql(String catalogName, ConnectorTableMetadata tableMetadata)
        {
            SchemaTableName schemaTableName = tableMetadata.getTable();
            String remoteSchema = schemaTableName.getSchemaName();
            String remoteTable = schemaTableName.getTableName();
            ImmutableList.Builder<String> columnList = ImmutableList.builder();
            for (ColumnMetadata column : tableMetadata.getColumns()) {
                columnList.add(genColumnSql(column, column.getName()));
            }

            return format("CREATE TABLE %s (%s)", String.join(".", catalogName, remoteSchema, remoteTable), String.join(", ", columnList.build()));
        }

        /**
         * IF EXISTS lets this run after a CREATE that failed, and lets the rollback run after the
         * apply's own drop.
         */
        private static String genDropSql(String catalogName, ConnectorTableMetadata tableMetadata)
        {
            SchemaTableName schemaTableName = tableMetadata.getTable();
            String remoteSchema = schemaTableName.getSchemaName();
            String remoteTable = schemaTableName.getTableName();
            return format("DROP TABLE IF EXISTS %s", String.join(".", catalogName, remoteSchema, remoteTable));
        }

        /**
         * Builds INSERT INTO target (cols) followed by a SELECT. The SELECT is the connector's
         * optimized scan statement when one exists; otherwise it is SELECT cols FROM the quoted,
         * catalog-qualified source. For source catalog src and handle s.t, the default is SELECT
         * a, b FROM "src"."s"."t".
         */
        private static String genInsertSql(TableScanNode node, String catalogName, ConnectorTableMetadata tableMetadata)
        {
            SchemaTableName schemaTableName = tableMetadata.getTable();
            String remoteSchema = schemaTableName.getSchemaName();
            String remoteTable = schemaTableName.getTableName();
            List<String> columnNames = new ArrayList<>();
            for (ColumnMetadata column : tableMetadata.getColumns()) {
                columnNames.add(column.getName());
            }

            ConnectorTableHandle connectorHandle = node.getTable().getConnectorHandle();
            String sourceSchemaTableName = quoteQualifiedName(connectorHandle.getSchemaPrefixedTableName());
            String sourceCatalogSchemaTableName = quoteQualifiedName(String.join(".", node.getTable().getCatalogName().getCatalogName(), connectorHandle.getSchemaPrefixedTableName()));
            String select = connectorHandle.getOptimizedScanStatement().orElse(getDefaultScanStatement(columnNames, sourceCatalogSchemaTableName));
            if (!select.contains(sourceCatalogSchemaTableName)) {
                // An optimized statement that names the source only as "s"."t" has that text
                // replaced by "src"."s"."t", so the source resolves in its own catalog rather than
                // in the session's.
                select = select.replace(sourceSchemaTableName, sourceCatalogSchemaTableName);
            }

            return format("INSERT INTO %s (%s) %s", String.join(".", catalogName, remoteSchema, remoteTable), String.join(", ", columnNames), select);
        }

        private static String getDefaultScanStatement(List<String> selections, String from)
        {
            return "SELECT " + String.join(", ", selections) + " FROM " + from;
        }

        /**
         * Splits on every dot and wraps each part in double quotes, so s.t becomes "s"."t".
         */
        private static String quoteQualifiedName(String qualifiedName)
        {
            Objects.requireNonNull(qualifiedName, "qualifiedName is null");
            String[] parts = qualifiedName.split("\\.");
            StringJoiner joiner = new StringJoiner(".");
            for (String part : parts) {
                joiner.add(doubleQuote(part));
            }

            return joiner.toString();
        }

        private static String doubleQuote(String name)
        {
            Objects.requireNonNull(name, "name is null");
            return "\"" + name + "\"";
        }
    }
}

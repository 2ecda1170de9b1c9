// Stand-in for the engine's DispatchManager: creates a query for a statement and runs it against the in-memory
// metadata. It runs CREATE TABLE, DROP TABLE IF EXISTS, INSERT INTO t (columns) SELECT columns FROM t, and EXPLAIN
// of that INSERT; any other statement, or one that cannot run, fails the query with an error code. A statement that
// fails its check at dispatch never reaches the query manager.
package io.braberix.dispatcher;

import io.airlift.log.Logger;
import io.braberix.execution.QueryManager;
import io.braberix.execution.QueryState;
import io.braberix.metadata.InMemoryMetadata;
import io.braberix.server.SessionContext;
import io.braberix.spi.PrestoException;
import io.braberix.spi.QueryId;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeSignature;
import io.braberix.spi.type.UnknownType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DispatchManager
{
    private static final Logger LOG = Logger.get(DispatchManager.class);
    private static final Pattern CREATE = Pattern.compile("CREATE TABLE (\\S+) \\((.+)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLUMN = Pattern.compile("(\\S+) (\\S+)( NOT NULL)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP = Pattern.compile("DROP TABLE IF EXISTS (\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT = Pattern.compile("(EXPLAIN )?INSERT INTO (\\S+) \\((.*)\\) SELECT (.+) FROM (\\S+)", Pattern.CASE_INSENSITIVE);

    private final InMemoryMetadata metadata;
    private final QueryManager queryManager;
    private final AtomicLong nextQueryId = new AtomicLong();
    private final Map<QueryId, DispatchQuery> queries = new ConcurrentHashMap<>();

    public DispatchManager(InMemoryMetadata metadata, QueryManager queryManager)
    {
        this.metadata = metadata;
        this.queryManager = queryManager;
    }

    /**
     * Ids here come from a counter as query_1, query_2 and so on, whereas the engine's generator
     * builds time-based ids.
     */
    public QueryId createQueryId()
    {
        return new QueryId("query_" + nextQueryId.incrementAndGet());
    }

    public boolean isQueryRegistered(QueryId queryId)
    {
        return queries.containsKey(queryId);
    }

    public DispatchQuery getQuery(QueryId queryId)
    {
        DispatchQuery query = queries.get(queryId);
        if (query == null) {
            throw new NoSuchElementException("Query not found: " + queryId);
        }
        return query;
    }

    /**
     * Runs the statement to completion on the calling thread and returns nothing, unlike the
     * engine's DispatchManager, whose createQuery returns a future and dispatches the query
     * asynchronously. In this stub, slug and sessionContext go unused, and a duplicate queryId
     * silently replaces the earlier entry instead of being rejected.
     */
    public void createQuery(QueryId queryId, String slug, SessionContext sessionContext, String sql)
    {
        DispatchQuery query = new DispatchQuery(queryId);
        queries.put(queryId, query);
        try {
            Supplier<List<List<Object>>> execution = plan(sql.trim());
            queryManager.addQuery(query);
            query.advanceTo(QueryState.RUNNING);
            query.finish(execution.get());
        }
        catch (PrestoException e) {
            LOG.info("Query %s failed: %s: %s", queryId, sql, e.getMessage());
            query.fail(e.getErrorCode());
        }
    }

    private Supplier<List<List<Object>>> plan(String sql)
    {
        Matcher matcher = CREATE.matcher(sql);
        if (matcher.matches()) {
            QualifiedObjectName name = name(matcher.group(1));
            List<ColumnMetadata> columns = new ArrayList<>();
            for (String column : matcher.group(2).split(", ")) {
                Matcher definition = COLUMN.matcher(column.trim());
                if (!definition.matches()) {
                    throw new PrestoException(StandardErrorCode.SYNTAX_ERROR, "Invalid column definition: " + column);
                }
                Type type = metadata.getType(TypeSignature.parseTypeSignature(definition.group(2)));
                if (type.equals(UnknownType.UNKNOWN)) {
                    throw new PrestoException(StandardErrorCode.TYPE_MISMATCH, "Unknown type: " + definition.group(2));
                }
                columns.add(new ColumnMetadata(unquote(definition.group(1)), type, definition.group(3) == null, null, null, false, Map.of()));
            }
            return () -> {
                metadata.createTable(name.getCatalogName(), new ConnectorTableMetadata(name.asSchemaTableName(), columns));
                return List.of();
            };
        }
        matcher = DROP.matcher(sql);
        if (matcher.matches()) {
            QualifiedObjectName name = name(matcher.group(1));
            return () -> {
                metadata.dropTable(name);
                return List.of();
            };
        }
        matcher = INSERT.matcher(sql);
        if (matcher.matches()) {
            QualifiedObjectName target = name(matcher.group(2));
            QualifiedObjectName source = name(matcher.group(5));
            InMemoryMetadata.Table targetTable = table(target);
            List<String> targetColumns = names(matcher.group(3));
            List<String> selected = names(matcher.group(4));
            int[] targetIndexes = indexes(targetTable, target, targetColumns);
            int[] sourceIndexes = indexes(table(source), source, selected);
            if (targetIndexes.length != sourceIndexes.length || targetIndexes.length != targetTable.getColumns().size()) {
                throw new PrestoException(StandardErrorCode.SYNTAX_ERROR, "Insert query has mismatched column counts");
            }
            if (matcher.group(1) != null) {
                return () -> List.of(List.of("Insert[" + target + " " + targetColumns + "] <- TableScan[" + source + " " + selected + "]"));
            }
            return () -> {
                List<List<Object>> rows = metadata.insert(target, table(source).getRows().stream()
                        .map(row -> Arrays.stream(sourceIndexes).mapToObj(row::get).collect(Collectors.toList()))
                        .collect(Collectors.toList()));
                return List.of(List.of(rows.size()));
            };
        }
        throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Statement not supported: " + sql);
    }

    private InMemoryMetadata.Table table(QualifiedObjectName name)
    {
        return metadata.getTable(name).orElseThrow(() -> new PrestoException(StandardErrorCode.NOT_FOUND, "Table does not exist: " + name));
    }

    private static int[] indexes(InMemoryMetadata.Table table, QualifiedObjectName name, List<String> columns)
    {
        List<String> tableColumns = table.getColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList());
        return columns.stream().mapToInt(column -> {
            int index = tableColumns.indexOf(column);
            if (index < 0) {
                throw new PrestoException(StandardErrorCode.NOT_FOUND, "Column '" + column + "' cannot be resolved in " + name);
            }
            return index;
        }).toArray();
    }

    private static List<String> names(String list)
    {
        return Arrays.stream(list.split(",")).map(DispatchManager::unquote).collect(Collectors.toList());
    }

    private static QualifiedObjectName name(String name)
    {
        String[] parts = unquote(name).split("\\.");
        if (parts.length != 3) {
            throw new PrestoException(StandardErrorCode.SYNTAX_ERROR, "Table name must be catalog.schema.table: " + name);
        }
        return new QualifiedObjectName(parts[0], parts[1], parts[2]);
    }

    private static String unquote(String name)
    {
        return name.trim().replace("\"", "");
    }
}

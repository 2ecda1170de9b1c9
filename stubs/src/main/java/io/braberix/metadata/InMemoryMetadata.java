// Stand-in for the engine's metadata: an in-memory Metadata of catalogs, tables with columns, partitions,
// file formats and rows. Partition columns are the columns whose extra info is "partition key".
package io.braberix.metadata;

import com.google.common.collect.ImmutableMap;

import io.braberix.Session;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorCapabilities;
import io.braberix.spi.connector.ConnectorTableHandle;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.connector.SchemaTableName;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.metastore.model.PartitionEntity;
import io.braberix.spi.type.BigintType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeNotFoundException;
import io.braberix.spi.type.TypeSignature;
import io.braberix.spi.type.UnknownType;
import io.braberix.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InMemoryMetadata
        implements Metadata
{
    public static final String PARTITION_KEY = "partition key";
    private static final Map<String, Type> TYPES = Stream.of(BigintType.BIGINT, DoubleType.DOUBLE, VarcharType.VARCHAR, UnknownType.UNKNOWN)
            .collect(Collectors.toMap(Type::getDisplayName, type -> type));

    private final Map<String, Catalog> catalogs = new ConcurrentHashMap<>();
    private final ColumnPropertyManager columnPropertyManager = new ColumnPropertyManager();

    public void addCatalog(String name, boolean pushDown, ConnectorCapabilities... capabilities)
    {
        catalogs.put(name, new Catalog(pushDown, Set.of(capabilities)));
    }

    public synchronized void createTable(String catalogName, ConnectorTableMetadata metadata)
    {
        Catalog catalog = catalog(catalogName);
        if (catalog.tables.containsKey(metadata.getTable())) {
            throw new PrestoException(StandardErrorCode.ALREADY_EXISTS, "Table already exists: " + catalogName + "." + metadata.getTable());
        }
        catalog.tables.put(metadata.getTable(), new Table(metadata.getColumns()));
    }

    public synchronized boolean dropTable(QualifiedObjectName name)
    {
        return catalogs.containsKey(name.getCatalogName()) && catalog(name.getCatalogName()).tables.remove(name.asSchemaTableName()) != null;
    }

    public synchronized List<List<Object>> insert(QualifiedObjectName name, List<List<Object>> rows)
    {
        getTable(name).orElseThrow(() -> new PrestoException(StandardErrorCode.NOT_FOUND, "Table does not exist: " + name)).rows.addAll(rows);
        return rows;
    }

    public Optional<Table> getTable(QualifiedObjectName name)
    {
        return Optional.ofNullable(catalogs.get(name.getCatalogName())).map(catalog -> catalog.tables.get(name.asSchemaTableName()));
    }

    public List<QualifiedObjectName> listTables(String catalogName)
    {
        return catalog(catalogName).tables.keySet().stream()
                .map(table -> new QualifiedObjectName(catalogName, table.getSchemaName(), table.getTableName()))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<CatalogName> getCatalogHandle(Session session, String catalogName)
    {
        return catalogs.containsKey(catalogName) ? Optional.of(new CatalogName(catalogName)) : Optional.empty();
    }

    @Override
    public Optional<TableHandle> getTableHandle(Session session, QualifiedObjectName tableName)
    {
        return getTable(tableName).map(table -> new TableHandle(new CatalogName(tableName.getCatalogName()),
                new InMemoryTableHandle(tableName.asSchemaTableName(), Optional.empty())));
    }

    @Override
    public Map<String, ColumnHandle> getColumnHandles(Session session, TableHandle tableHandle)
    {
        Map<String, ColumnHandle> handles = new LinkedHashMap<>();
        table(tableHandle).columns.forEach(column -> handles.put(column.getName().toLowerCase(Locale.ENGLISH),
                new InMemoryColumnHandle(column.getName(), column.getType())));
        return handles;
    }

    @Override
    public TableMetadata getTableMetadata(Session session, TableHandle tableHandle)
    {
        return getTableMetadata(session, tableHandle, false);
    }

    @Override
    public synchronized TableMetadata getTableMetadata(Session session, TableHandle tableHandle, boolean includePartitions)
    {
        Table table = table(tableHandle);
        ImmutableMap.Builder<String, Object> properties = ImmutableMap.<String, Object>builder().put("format", table.fileFormat);
        if (includePartitions) {
            properties.put("partitionlist", List.copyOf(table.partitions.keySet()));
        }
        return new TableMetadata(tableHandle.getCatalogName().getCatalogName(),
                new ConnectorTableMetadata(schemaTableName(tableHandle), List.copyOf(table.columns), properties.build()));
    }

    @Override
    public String getPartitionName(Session session, TableHandle tableHandle, PartitionEntity partition)
    {
        return table(tableHandle).partitionName(partition.getParameters());
    }

    @Override
    public double getRowCount(Session session, TableHandle tableHandle)
    {
        if (tableHandle.getConnectorHandle().getOptimizedScanStatement().isPresent()) {
            return Double.NaN;
        }
        return table(tableHandle).rows.size();
    }

    @Override
    public Type getType(TypeSignature signature)
    {
        // Only the four types in TYPES resolve, matched on the signature's base name alone; any
        // other type throws TypeNotFoundException, whereas the engine resolves every type it
        // registers.
        Type type = TYPES.get(signature.getBase());
        if (type == null) {
            throw new TypeNotFoundException(signature);
        }
        return type;
    }

    @Override
    public Set<ConnectorCapabilities> getConnectorCapabilities(Session session, CatalogName catalogName)
    {
        return catalog(catalogName.getCatalogName()).capabilities;
    }

    @Override
    public boolean isPushDownSupported(Session session, TableHandle tableHandle)
    {
        return catalog(tableHandle.getCatalogName().getCatalogName()).pushDown;
    }

    @Override
    public ColumnPropertyManager getColumnPropertyManager()
    {
        return columnPropertyManager;
    }

    @Override
    public synchronized void addColumns(Session session, TableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partition, boolean cascade)
    {
        alterColumns(table(tableHandle), partition, cascade, dataColumns -> dataColumns.addAll(columns));
    }

    @Override
    public synchronized void replaceColumns(Session session, TableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partition, boolean cascade)
    {
        alterColumns(table(tableHandle), partition, cascade, dataColumns -> {
            dataColumns.clear();
            dataColumns.addAll(columns);
        });
    }

    @Override
    public synchronized void alterFileFormat(Session session, TableHandle tableHandle, Map<String, String> partition, String fileFormat)
    {
        Table table = table(tableHandle);
        if (partition.isEmpty()) {
            table.fileFormat = fileFormat;
        }
        else {
            table.partition(partition).fileFormat = fileFormat;
        }
    }

    private static void alterColumns(Table table, Map<String, Object> partition, boolean cascade, Consumer<List<ColumnMetadata>> change)
    {
        if (!partition.isEmpty()) {
            change.accept(table.partition(partition).columns);
            return;
        }
        List<ColumnMetadata> dataColumns = table.columns.stream().filter(column -> !isPartitionKey(column)).collect(Collectors.toList());
        change.accept(dataColumns);
        table.columns.removeIf(column -> !isPartitionKey(column));
        table.columns.addAll(0, dataColumns);
        if (cascade) {
            table.partitions.values().forEach(each -> change.accept(each.columns));
        }
    }

    private static boolean isPartitionKey(ColumnMetadata column)
    {
        return PARTITION_KEY.equals(column.getExtraInfo());
    }

    private Catalog catalog(String name)
    {
        Catalog catalog = catalogs.get(name);
        if (catalog == null) {
            throw new PrestoException(StandardErrorCode.NOT_FOUND, "Catalog does not exist: " + name);
        }
        return catalog;
    }

    private static SchemaTableName schemaTableName(TableHandle tableHandle)
    {
        return ((InMemoryTableHandle) tableHandle.getConnectorHandle()).getTable();
    }

    private Table table(TableHandle tableHandle)
    {
        Table table = catalog(tableHandle.getCatalogName().getCatalogName()).tables.get(schemaTableName(tableHandle));
        if (table == null) {
            throw new PrestoException(StandardErrorCode.NOT_FOUND, "Table does not exist: " + tableHandle);
        }
        return table;
    }

    private static final class Catalog
    {
        private final boolean pushDown;
        private final Set<ConnectorCapabilities> capabilities;
        private final Map<SchemaTableName, Table> tables = new ConcurrentHashMap<>();

        private Catalog(boolean pushDown, Set<ConnectorCapabilities> capabilities)
        {
            this.pushDown = pushDown;
            this.capabilities = capabilities;
        }
    }

    public static final class Table
    {
        private final List<ColumnMetadata> columns;
        private final Map<String, Partition> partitions = new LinkedHashMap<>();
        private final List<List<Object>> rows = new ArrayList<>();
        private String fileFormat = "TEXTFILE";

        private Table(List<ColumnMetadata> columns)
        {
            this.columns = new ArrayList<>(columns);
        }

        public List<ColumnMetadata> getColumns()
        {
            return columns;
        }

        public String getFileFormat()
        {
            return fileFormat;
        }

        public Map<String, Partition> getPartitions()
        {
            return partitions;
        }

        public List<List<Object>> getRows()
        {
            return rows;
        }

        public synchronized void addPartition(Map<String, Object> values)
        {
            partitions.put(partitionName(values), new Partition(columns.stream().filter(column -> !isPartitionKey(column)).collect(Collectors.toList()), fileFormat));
        }

        private String partitionName(Map<String, Object> values)
        {
            return columns.stream().filter(InMemoryMetadata::isPartitionKey).filter(column -> values.containsKey(column.getName()))
                    .map(column -> column.getName() + "=" + values.get(column.getName()))
                    .collect(Collectors.joining("/"));
        }

        private Partition partition(Map<String, ?> values)
        {
            Partition partition = partitions.get(partitionName(new LinkedHashMap<>(values)));
            if (partition == null) {
                throw new PrestoException(StandardErrorCode.NOT_FOUND, "Partition not found: " + values);
            }
            return partition;
        }
    }

    public static final class Partition
    {
        private final List<ColumnMetadata> columns;
        private String fileFormat;

        private Partition(List<ColumnMetadata> columns, String fileFormat)
        {
            this.columns = columns;
            this.fileFormat = fileFormat;
        }

        public List<ColumnMetadata> getColumns()
        {
            return columns;
        }

        public String getFileFormat()
        {
            return fileFormat;
        }
    }

    public static final class InMemoryTableHandle
            implements ConnectorTableHandle
    {
        private final SchemaTableName table;
        private final Optional<String> optimizedScanStatement;

        public InMemoryTableHandle(SchemaTableName table, Optional<String> optimizedScanStatement)
        {
            this.table = table;
            this.optimizedScanStatement = optimizedScanStatement;
        }

        public SchemaTableName getTable()
        {
            return table;
        }

        @Override
        public String getSchemaPrefixedTableName()
        {
            return table.toString();
        }

        @Override
        public Optional<String> getOptimizedScanStatement()
        {
            return optimizedScanStatement;
        }
    }

    public static final class InMemoryColumnHandle
            implements ColumnHandle
    {
        private final String name;
        private final Type type;

        public InMemoryColumnHandle(String name, Type type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name + ":" + type.getDisplayName();
        }
    }
}

/*
 * Runs ALTER TABLE ADD COLUMNS or REPLACE COLUMNS, for the whole table, for one named partition,
 * or with CASCADE. execute resolves the table and its catalog and checks alter permission. It then
 * turns each column definition into ColumnMetadata after checking its type, its NOT NULL support
 * and, for ADD only, whether the name already exists. A partition clause is checked against the
 * table's partition-key columns and its listed partition names. Only when every check passes does
 * it call metadata.addColumns or metadata.replaceColumns with the columns, the partition values
 * (empty if none) and the cascade flag.
 */
package io.braberix.execution;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.hetu.util.PartitionUtil;

import io.braberix.Session;
import io.braberix.heuristicindex.HeuristicIndexerManager;
import io.braberix.metadata.Metadata;
import io.braberix.metadata.MetadataUtil;
import io.braberix.metadata.TableMetadata;
import io.braberix.security.AccessControl;
import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorCapabilities;
import io.braberix.spi.connector.ConnectorTableMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.metastore.model.PartitionEntity;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeNotFoundException;
import io.braberix.spi.type.TypeSignature;
import io.braberix.spi.type.UnknownType;
import io.braberix.sql.NodeUtils;
import io.braberix.sql.analyzer.SemanticErrorCode;
import io.braberix.sql.analyzer.SemanticException;
import io.braberix.sql.tree.AlterAddReplaceColumns;
import io.braberix.sql.tree.AssignmentItem;
import io.braberix.sql.tree.ColumnDefinition;
import io.braberix.sql.tree.Expression;
import io.braberix.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class AlterAddReplaceColumnsTask
        implements DataDefinitionTask<AlterAddReplaceColumns>
{
    @Override
    public String getName()
    {
        return "ADD/REPLACE COLUMNS";
    }

    @Override
    public ListenableFuture<?> execute(AlterAddReplaceColumns statement, TransactionManager transactionManager,
                                       Metadata metadata, AccessControl accessControl, QueryStateMachine stateMachine,
                                       List<Expression> parameters,
                                       HeuristicIndexerManager heuristicIndexerManager)
    {
        Session session = stateMachine.getSession();
        QualifiedObjectName tableName = MetadataUtil.createQualifiedObjectName(session, statement, statement.getTable());

        // Fails with NOT_FOUND when the catalog in the qualified name has no handle; the handle is
        // used below for connector capabilities and column properties.
        CatalogName catalogName = metadata.getCatalogHandle(session, tableName.getCatalogName())
                .orElseThrow(() -> new PrestoException(StandardErrorCode.NOT_FOUND, "Catalog does not exist: " + tableName.getCatalogName()));

        if (!session.getCatalog().isPresent() && catalogName == null) {
            throw new SemanticException(SemanticErrorCode.CATALOG_NOT_SPECIFIED, statement, "Catalog must be specified when session catalog is not set");
        }

        Optional<TableHandle> tableHandle = metadata.getTableHandle(session, tableName);
        boolean isCascade = statement.isCascade();
        if (!tableHandle.isPresent()) {
            throw new SemanticException(SemanticErrorCode.MISSING_TABLE, statement, "Table '%s' does not exist", tableName);
        }

        // The permission check comes after the existence check, so a missing table is reported as
        // MISSING_TABLE.
        accessControl.checkCanAlterTable(session.getRequiredTransactionId(), session.getIdentity(), tableName);

        // Existing column handles are keyed by name and are used here only for the ADD duplicate
        // check.
        Map<String, ColumnHandle> columnHandles = metadata.getColumnHandles(session, tableHandle.get());

        // This section gets list of new/existing columns with datatypes and comments
        List<ColumnDefinition> columnDefinitions = statement.getColumn();
        List<ColumnMetadata> columnMetadataList = new ArrayList<>();
        for (ColumnDefinition element : columnDefinitions) {
            Type type;
            try {
                // The declared type text is parsed into a TypeSignature and resolved; both a
                // failed lookup and a result of UNKNOWN are reported as TYPE_MISMATCH for that
                // column.
                type = metadata.getType(TypeSignature.parseTypeSignature(element.getType()));
            }
            catch (TypeNotFoundException e) {
                throw new SemanticException(SemanticErrorCode.TYPE_MISMATCH, element, "Unknown type '%s' for column '%s'", element.getType(), element.getName());
            }
            if (type.equals(UnknownType.UNKNOWN)) {
                throw new SemanticException(SemanticErrorCode.TYPE_MISMATCH, element, "Unknown type '%s' for column '%s'", element.getType(), element.getName());
            }
            // The new name is lowercased with Locale.ENGLISH before the lookup, so a column
            // written as Price is checked as price; REPLACE skips this check because it may name
            // existing columns.
            if (statement.getRequestType() == AlterAddReplaceColumns.RequestType.ADD && columnHandles.containsKey(element.getName().getValue().toLowerCase(Locale.ENGLISH))) {
                throw new SemanticException(SemanticErrorCode.COLUMN_ALREADY_EXISTS, statement, "Column '%s' already exists", element.getName());
            }

            // NOT NULL is accepted only when the catalog's connector lists
            // NOT_NULL_COLUMN_CONSTRAINT among its capabilities.
            if (!element.isNullable() && !metadata.getConnectorCapabilities(session, catalogName).contains(ConnectorCapabilities.NOT_NULL_COLUMN_CONSTRAINT)) {
                throw new SemanticException(
                        SemanticErrorCode.NOT_SUPPORTED,
                        element,
                        "Catalog '%s' does not support NOT NULL for column '%s'",
                        catalogName.getCatalogName(),
                        element.getName());
            }

            // The column's WITH properties become a name-to-expression map, which the column
            // property manager evaluates for this catalog with the statement parameters available.
            Map<String, Expression> sqlProperties = NodeUtils.mapFromProperties(element.getProperties());
            Map<String, Object> columnProperties = metadata.getColumnPropertyManager().getProperties(
                    catalogName,
                    tableName.getCatalogName(),
                    sqlProperties,
                    session,
                    metadata,
                    parameters);

            // The name keeps the case it was written in, and a missing comment becomes null.
            ColumnMetadata columnMetadata = new ColumnMetadata(
                    element.getName().getValue(),
                    type,
                    element.isNullable(),
                    element.getComment().orElse(null),
                    null,
                    false,
                    columnProperties);
            columnMetadataList.add(columnMetadata);
        }

        Optional<List<AssignmentItem>> partitionsListOptional = statement.getPartitionList();
        TableMetadata tableMetadata = metadata.getTableMetadata(session, tableHandle.get());
        // Partition-key columns are the visible columns whose extra info is exactly "partition
        // key", mapped from name to type; an empty map means the table is not partitioned.
        Map<String, Type> partitionColumns = tableMetadata.getColumns().stream().filter(column -> !column.isHidden())
                .filter(column -> (column.getExtraInfo() != null
                        && column.getExtraInfo().equals("partition key")))
                .collect(Collectors.toMap(ColumnMetadata::getName, ColumnMetadata::getType));
        // LinkedHashMap keeps partition values in the order they are written in the statement.
        Map<String, Object> partitionDetails = new LinkedHashMap<>();
        // CASCADE needs a partitioned table, and below it is also refused together with an
        // explicit partition clause.
        if (isCascade && partitionColumns.size() == 0) {
            throw new SemanticException(SemanticErrorCode.NON_PARTITIONED_TABLE, statement, String.format("Alter table %s with non-partitioned table does not support cascade", tableName));
        }
        if (partitionsListOptional.isPresent()) {
            if (isCascade && partitionsListOptional.isPresent()) {
                throw new SemanticException(SemanticErrorCode.NON_PARTITIONED_TABLE, statement, String.format("Alter table %s partition type replace columns does not support cascade", tableName));
            }
            if (partitionColumns.size() == 0) {
                throw new SemanticException(SemanticErrorCode.NON_PARTITIONED_TABLE, statement, String.format("Specified table '%s' is not a partitioned table.", tableName));
            }

            List<AssignmentItem> partitionList = partitionsListOptional.get();
            PartitionEntity partition = new PartitionEntity();
            int specifiedPSize = partitionList.size();
            int tablePSize = partitionColumns.size();

            // Every partition column must be given: for a table partitioned by (a, b), PARTITION
            // (a=1) fails here with sizes 1 and 2.
            if (specifiedPSize != tablePSize) {
                throw new SemanticException(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, statement, String.format("Specified partition columns size(%d) is not matching with table partition columns size(%d)", specifiedPSize, tablePSize));
            }

            for (AssignmentItem assignmentItem : partitionList) {
                // Names must match a partition column exactly by toString, so (a, c) against (a,
                // b) passes the size check but fails on c.
                String columnName = assignmentItem.getName().toString();
                Type typePartition = partitionColumns.get(columnName);
                if (typePartition == null) {
                    throw new SemanticException(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, statement, String.format("Specified partition column name(%s) is not matching with table partition column name", columnName));
                }

                // getPartitionValue turns the value expression into a string for the column's type
                // display name; a null result leaves that column out of the map.
                String partitionValue = PartitionUtil.getPartitionValue(assignmentItem.getValue(), typePartition.getDisplayName());
                if (partitionValue != null) {
                    partitionDetails.put(columnName, partitionValue);
                }
            }

            partition.setParameters(partitionDetails);
            ConnectorTableMetadata connectorTableMetadata = metadata.getTableMetadata(session, tableHandle.get(), true).getMetadata();
            Map<String, Object> properties = connectorTableMetadata.getProperties();
            // The connector table properties hold the table's partition names under
            // "partitionlist", cast here to a list of strings.
            List<String> partitionNamesList = (List<String>) properties.get("partitionlist");
            // The metadata layer builds the partition name from the PartitionEntity whose
            // parameters are the collected partition values.
            String partitionName = metadata.getPartitionName(session, tableHandle.get(), partition);

            // The partition name must equal one of the listed names.
            if (partitionNamesList.stream().filter(tablePartitions -> tablePartitions.equals(partitionName)).count() == 0) {
                throw new SemanticException(SemanticErrorCode.MISMATCHED_SET_COLUMN_TYPES, statement, "Partition not found");
            }
        }

        // ADD and REPLACE go to separate metadata calls with the same arguments; partitionDetails
        // is empty for a table-level change.
        if (statement.getRequestType() == AlterAddReplaceColumns.RequestType.ADD) {
            metadata.addColumns(session, tableHandle.get(), columnMetadataList, partitionDetails, isCascade);
        }
        else {
            if (columnMetadataList == null) {
                throw new SemanticException(SemanticErrorCode.MISSING_COLUMN, statement, "Column '%s' does not exist", columnDefinitions);
            }
            metadata.replaceColumns(session, tableHandle.get(), columnMetadataList, partitionDetails, isCascade);
        }
        // All work above runs synchronously, so an already completed future is returned.
        return Futures.immediateFuture(null);
    }
}

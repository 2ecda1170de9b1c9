/*
 * Runs ALTER TABLE to change the file format, either for the whole table or for one partition.
 * execute resolves the table and checks alter permission. When a partition clause is present, it
 * turns the clause into an ordered map from partition column name to value string. It refuses
 * non-partitioned tables and clauses whose size or names do not match the table's partition-key
 * columns. The map, empty when no partition is given, goes with the requested format to
 * metadata.alterFileFormat.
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
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.type.Type;
import io.braberix.sql.analyzer.SemanticErrorCode;
import io.braberix.sql.analyzer.SemanticException;
import io.braberix.sql.tree.AlterFileFormat;
import io.braberix.sql.tree.AssignmentItem;
import io.braberix.sql.tree.Expression;
import io.braberix.transaction.TransactionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * CHANGE FILEFORMAT a partition task.
 */
public class AlterFileFormatTask
        implements DataDefinitionTask<AlterFileFormat>
{
    @Override
    public String getName()
    {
        return "ALTER FILE FORMAT";
    }

    @Override
    public ListenableFuture<?> execute(AlterFileFormat statement, TransactionManager transactionManager, Metadata metadata, AccessControl accessControl, QueryStateMachine stateMachine, List<Expression> parameters, HeuristicIndexerManager heuristicIndexerManager)
    {
        Session session = stateMachine.getSession();
        QualifiedObjectName tableName = MetadataUtil.createQualifiedObjectName(session, statement, statement.getName());
        Optional<TableHandle> tableHandle = metadata.getTableHandle(session, tableName);

        if (!tableHandle.isPresent()) {
            throw new SemanticException(SemanticErrorCode.MISSING_TABLE, statement, "Table '%s' does not exist", tableName);
        }

        // The permission check follows the existence check, so a missing table is reported as
        // MISSING_TABLE rather than as an access failure.
        accessControl.checkCanAlterTable(session.getRequiredTransactionId(), session.getIdentity(), tableName);

        Optional<List<AssignmentItem>> partitionsListOptional = statement.getPartitionList();
        Map<String, String> partitionDetails = new LinkedHashMap<>();
        if (partitionsListOptional.isPresent()) {
            // Table metadata is read only when a partition clause exists, so a table-wide change
            // works on any table.
            TableMetadata tableMetadata = metadata.getTableMetadata(session, tableHandle.get());
            // Partition-key columns are the visible columns whose extra info is exactly "partition
            // key", mapped from name to type.
            Map<String, Type> partitionColumns = tableMetadata.getColumns().stream()
                    .filter(column -> !column.isHidden())
                    .filter(column -> (column.getExtraInfo() != null && column.getExtraInfo().equals("partition key")))
                    .collect(Collectors.toMap(ColumnMetadata::getName, ColumnMetadata::getType));
            if (partitionColumns.size() == 0) {
                throw new SemanticException(SemanticErrorCode.NON_PARTITIONED_TABLE, statement, String.format("Specified table '%s' is not a partitioned table.", tableName));
            }

            List<AssignmentItem> partitionList = partitionsListOptional.get();
            int specifiedPSize = partitionList.size();
            int tablePSize = partitionColumns.size();

            // Every partition column must be given: for a table partitioned by (a, b), PARTITION
            // (a=1) fails with sizes 1 and 2.
            if (specifiedPSize != tablePSize) {
                throw new SemanticException(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, statement, String.format("Specified partition columns size(%d) is not matching with table partition columns size(%d)", specifiedPSize, tablePSize));
            }

            for (AssignmentItem assignmentItem : partitionList) {
                String columnName = assignmentItem.getName().toString();
                // Names are matched exactly by toString, so (a, c) against (a, b) passes the size
                // check but fails on c.
                Type type = partitionColumns.get(columnName);
                if (type == null) {
                    throw new SemanticException(SemanticErrorCode.MISMATCHED_PARTITION_COLUMNS, statement, String.format("Specified partition column name(%s) is not matching with table partition column name", columnName));
                }

                // getPartitionValue turns the expression into a string for the column's type
                // display name; a null result is left out, so the map can hold fewer entries than
                // the clause.
                String partitionValue = PartitionUtil.getPartitionValue(assignmentItem.getValue(), type.getDisplayName());
                if (partitionValue != null) {
                    partitionDetails.put(columnName, partitionValue);
                }
            }
        }

        metadata.alterFileFormat(session, tableHandle.get(), partitionDetails, statement.getFileFormat());

        // The change is made synchronously above, so an already completed future is returned.
        return Futures.immediateFuture(null);
    }
}

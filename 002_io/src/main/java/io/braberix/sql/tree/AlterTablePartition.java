/*
 * Holds a syntax-tree statement for one partition operation on a table, chosen by RequestType as
 * ADD, RENAME, EXCHANGE, DROP or SETLOCATION. It keeps the table name, an optional second table,
 * an exists flag, and a map from each partition's assignment list to an optional string. Four
 * public constructors supply or omit the location and the second table, which defaults to empty.
 * All four pass to a private constructor that null-checks only the table name. accept picks the
 * visitor method from the request type, so this one class serves five visitor entry points.
 */
package io.braberix.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class AlterTablePartition
        extends Statement
{
    private final QualifiedName tableName;
    /**
     * Stays Optional.empty() unless the node is built through one of the two constructors that
     * take targetTable.
     */
    private final Optional<QualifiedName> targetTable;
    /**
     * Set from the constructor argument notExists, and returned unchanged by isExistsOption.
     */
    private boolean existsOption;
    /**
     * Keys are partition assignment lists, so under List.equals two keys match only if they hold
     * equal items in the same order. The map is stored as given, and its iteration order comes
     * from the map the caller passed in.
     */
    private Map<List<AssignmentItem>, Optional<String>> partitionSpec;
    private RequestType requestType;

    public enum RequestType
    {
        ADD, RENAME, EXCHANGE, DROP, SETLOCATION
    }

    public AlterTablePartition(QualifiedName name, boolean notExists,
            Map<List<AssignmentItem>, Optional<String>> partitionsSpec, RequestType requestType)
    {
        this(Optional.empty(), name, Optional.empty(), notExists, partitionsSpec, requestType);
    }

    public AlterTablePartition(NodeLocation location, QualifiedName name, boolean notExists,
            Map<List<AssignmentItem>, Optional<String>> partitionsSpec, RequestType requestType)
    {
        this(Optional.of(location), name, Optional.empty(), notExists, partitionsSpec, requestType);
    }

    public AlterTablePartition(QualifiedName sourceTable, Optional<QualifiedName> targetTable, boolean notExists,
            Map<List<AssignmentItem>, Optional<String>> partitionSpec, RequestType requestType)
    {
        this(Optional.empty(), sourceTable, targetTable, notExists, partitionSpec, requestType);
    }

    public AlterTablePartition(NodeLocation location, QualifiedName sourceTable, Optional<QualifiedName> targetTable,
            boolean notExists, Map<List<AssignmentItem>, Optional<String>> partitionSpec, RequestType requestType)
    {
        this(Optional.of(location), sourceTable, targetTable, notExists, partitionSpec, requestType);
    }

    private AlterTablePartition(Optional<NodeLocation> location, QualifiedName name,
            Optional<QualifiedName> targetTable, boolean notExists,
            Map<List<AssignmentItem>, Optional<String>> partitionsSpec, RequestType requestType)
    {
        super(location);
        this.tableName = Objects.requireNonNull(name, "table is null");
        this.targetTable = targetTable;
        this.existsOption = notExists;
        this.partitionSpec = partitionsSpec;
        this.requestType = requestType;
    }

    public QualifiedName getName()
    {
        return tableName;
    }

    public Optional<QualifiedName> getTargetTable()
    {
        return targetTable;
    }

    public Map<List<AssignmentItem>, Optional<String>> getPartitionSpec()
    {
        return partitionSpec;
    }

    public boolean isExistsOption()
    {
        return existsOption;
    }

    public RequestType getRequestType()
    {
        return requestType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        // Tests the request type with equals, one constant after another, so a null requestType
        // throws a NullPointerException here. For example, with EXCHANGE the ADD, DROP and RENAME
        // tests fail, and visitExchangePartition receives the node.
        if (requestType.equals(RequestType.ADD)) {
            return visitor.visitAddPartition(this, context);
        }
        else if (requestType.equals(RequestType.DROP)) {
            return visitor.visitDropPartition(this, context);
        }
        else if (requestType.equals(RequestType.RENAME)) {
            return visitor.visitRenamePartition(this, context);
        }
        else if (requestType.equals(RequestType.EXCHANGE)) {
            return visitor.visitExchangePartition(this, context);
        }
        else if (requestType.equals(RequestType.SETLOCATION)) {
            return visitor.visitSetPartitionLocation(this, context);
        }
        return null;
    }

    @Override
    public List<Node> getChildren()
    {
        // The builder gets no elements, so the node reports no children and tree walks do not
        // reach the partition items.
        ImmutableList.Builder<Node> nodes = ImmutableList.builder();
        return nodes.build();
    }

    @Override
    public int hashCode()
    {
        // Hashes only the table name and partition spec, a subset of what equals compares. Equal
        // nodes still hash alike, and nodes that differ only in request type, target table or flag
        // share a hash.
        return Objects.hash(tableName, partitionSpec);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        AlterTablePartition o = (AlterTablePartition) obj;
        // Compares all five fields, request type included, so an ADD and a DROP on the same table
        // and partitions are unequal.
        return Objects.equals(tableName, o.tableName)
                && Objects.equals(targetTable, o.targetTable)
                && Objects.equals(existsOption, o.existsOption)
                && Objects.equals(requestType, o.requestType)
                && Objects.equals(partitionSpec, o.partitionSpec);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("tableName", tableName)
                .add("requestType", requestType)
                .add("partitionSpec", partitionSpec)
                .toString();
    }
}

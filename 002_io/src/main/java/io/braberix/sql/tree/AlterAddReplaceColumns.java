/*
 * Holds a syntax-tree statement for a column change of kind ADD or REPLACE. It keeps the target
 * table, an optional partition assignment list, the column definitions and a cascade flag. The two
 * public constructors differ only in whether a source location is given and pass to a private
 * constructor that null-checks only the column list. accept calls visitAlterAddReplaceColumns for
 * both request types, so visitors have to branch on getRequestType themselves.
 */
package io.braberix.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Statement that adds columns to or replaces the columns of a table,
 * optionally restricted to a partition.
 */
public class AlterAddReplaceColumns
        extends Statement
{
    private final QualifiedName table;
    private final Optional<List<AssignmentItem>> partitionList;
    private final boolean isCascade;
    private final List<ColumnDefinition> column;
    /**
     * Not final, unlike the other fields, but nothing in this class reassigns it after
     * construction.
     */
    private RequestType requestType;

    /**
     * The node only stores this choice and includes it in equals and hashCode. Acting on it is up
     * to the visitor.
     */
    public enum RequestType
    {
        ADD,
        REPLACE
    }

    public AlterAddReplaceColumns(QualifiedName table, Optional<List<AssignmentItem>> partitionList,
            List<ColumnDefinition> column, boolean isCascade, RequestType requestType)
    {
        this(Optional.empty(), table, partitionList, column, isCascade, requestType);
    }

    public AlterAddReplaceColumns(NodeLocation location, QualifiedName table,
            Optional<List<AssignmentItem>> partitionList, List<ColumnDefinition> column, boolean isCascade,
            RequestType requestType)
    {
        this(Optional.of(location), table, partitionList, column, isCascade, requestType);
    }

    private AlterAddReplaceColumns(Optional<NodeLocation> location, QualifiedName table,
            Optional<List<AssignmentItem>> partitionList, List<ColumnDefinition> column, boolean isCascade,
            RequestType requestType)
    {
        super(location);
        this.table = table;
        this.partitionList = partitionList;
        // A null column list fails at construction time, while an empty list is accepted. The list
        // is stored as given, without a copy.
        this.column = Objects.requireNonNull(column, "column is null");
        this.isCascade = isCascade;
        this.requestType = requestType;
    }

    public QualifiedName getTable()
    {
        return table;
    }

    public Optional<List<AssignmentItem>> getPartitionList()
    {
        return partitionList;
    }

    public boolean isCascade()
    {
        return isCascade;
    }

    public List<ColumnDefinition> getColumn()
    {
        return column;
    }

    public RequestType getRequestType()
    {
        return requestType;
    }

    @Override
    public List<? extends Node> getChildren()
    {
        // Column definitions are not reported as children, so generic tree walks skip them.
        return ImmutableList.of();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterAddReplaceColumns(this, context);
    }

    @Override
    public int hashCode()
    {
        // Covers the same five fields as equals, so two nodes that differ only in ADD versus
        // REPLACE are unequal and usually hash apart.
        return Objects.hash(table, partitionList, column, isCascade, requestType);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AlterAddReplaceColumns ac = (AlterAddReplaceColumns) obj;
        return Objects.equals(table, ac.table) && Objects.equals(partitionList, ac.partitionList)
                && Objects.equals(column, ac.column) && Objects.equals(isCascade, ac.isCascade)
                && Objects.equals(requestType, ac.requestType);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("table", table).add("partitionList", partitionList)
                .add("column", column).add("isCascade", isCascade).toString();
    }
}

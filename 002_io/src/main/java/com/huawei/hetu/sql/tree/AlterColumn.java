/*
 * Holds a syntax-tree statement that records a column change on a table. It keeps the table name,
 * an optional partition assignment list, the old and new column identifiers, the new type text, an
 * optional comment, two placement values and a cascade flag. The two public constructors differ
 * only in whether a source location is known, and both pass to one private constructor that stores
 * every argument as given. Visitors reach the node through accept, which calls visitAlterColumn,
 * and read its parts through the getters. equals and hashCode both use all nine fields.
 */
package com.huawei.hetu.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import io.braberix.sql.tree.AssignmentItem;
import io.braberix.sql.tree.AstVisitor;
import io.braberix.sql.tree.Identifier;
import io.braberix.sql.tree.Node;
import io.braberix.sql.tree.NodeLocation;
import io.braberix.sql.tree.QualifiedName;
import io.braberix.sql.tree.Statement;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class AlterColumn
        extends Statement
{
    private final QualifiedName table;
    private final Optional<List<AssignmentItem>> partitionList;
    private final Identifier oldColumn;
    private final Identifier newColumn;
    private final String type;
    private final Optional<String> comment;
    private final boolean isFirst;
    private final Optional<String> afterColumn;
    private final boolean isCascade;

    public AlterColumn(QualifiedName table, Optional<List<AssignmentItem>> partitionList, Identifier oldColumn,
            Identifier newColumn, String type, Optional<String> comment, boolean isFirst,
            Optional<String> afterColumn, boolean isCascade)
    {
        // Used when no source position is available, so the node's location is Optional.empty().
        this(Optional.empty(), table, partitionList, oldColumn, newColumn, type, comment, isFirst, afterColumn,
                isCascade);
    }

    public AlterColumn(NodeLocation location, QualifiedName table, Optional<List<AssignmentItem>> partitionList,
            Identifier oldColumn, Identifier newColumn, String type, Optional<String> comment, boolean isFirst,
            Optional<String> afterColumn, boolean isCascade)
    {
        this(Optional.of(location), table, partitionList, oldColumn, newColumn, type, comment, isFirst, afterColumn,
                isCascade);
    }

    private AlterColumn(Optional<NodeLocation> location, QualifiedName table,
            Optional<List<AssignmentItem>> partitionList, Identifier oldColumn, Identifier newColumn, String type,
            Optional<String> comment, boolean isFirst, Optional<String> afterColumn, boolean isCascade)
    {
        // Statement keeps the location. None of the other arguments is null-checked, so a null
        // table, identifier or type is accepted here and only shows up when a consumer reads it.
        super(location);
        this.table = table;
        this.partitionList = partitionList;
        this.oldColumn = oldColumn;
        this.newColumn = newColumn;
        this.type = type;
        this.comment = comment;
        this.isFirst = isFirst;
        this.afterColumn = afterColumn;
        this.isCascade = isCascade;
    }

    public QualifiedName getTable()
    {
        return table;
    }

    public Optional<List<AssignmentItem>> getPartitionList()
    {
        return partitionList;
    }

    public Identifier getOldColumn()
    {
        return oldColumn;
    }

    public Identifier getNewColumn()
    {
        return newColumn;
    }

    public String getType()
    {
        return type;
    }

    public Optional<String> getComment()
    {
        return comment;
    }

    /**
     * Stored separately from afterColumn, and the node keeps whatever combination of the two it
     * was given.
     */
    public boolean isFirst()
    {
        return isFirst;
    }

    public Optional<String> getAfterColumn()
    {
        return afterColumn;
    }

    public boolean isCascade()
    {
        return isCascade;
    }

    /**
     * Returns an empty list, so generic traversals do not descend into the table name, identifiers
     * or partition items. Code that needs them must use the getters.
     */
    @Override
    public List<? extends Node> getChildren()
    {
        return ImmutableList.of();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterColumn(this, context);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same nine fields that equals compares, which keeps the two consistent. The
        // Optional fields take part through their contents.
        return Objects.hash(table, partitionList, oldColumn, newColumn, type, comment, isFirst, afterColumn, isCascade);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // Uses an exact class match rather than instanceof, so an instance of a subclass never
        // equals an AlterColumn.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AlterColumn ac = (AlterColumn) obj;
        // Objects.equals on the boolean fields boxes them and compares their values, which gives
        // the same result as ==.
        return Objects.equals(table, ac.table) && Objects.equals(partitionList, ac.partitionList)
                && Objects.equals(oldColumn, ac.oldColumn) && Objects.equals(newColumn, ac.newColumn)
                && Objects.equals(type, ac.type) && Objects.equals(comment, ac.comment)
                && Objects.equals(isFirst, ac.isFirst) && Objects.equals(afterColumn, ac.afterColumn)
                && Objects.equals(isCascade, ac.isCascade);
    }

    @Override
    public String toString()
    {
        // Prints all nine fields under their own names.
        return MoreObjects.toStringHelper(this).add("table", table).add("partitionList", partitionList)
                .add("oldColumn", oldColumn).add("newColumn", newColumn).add("type", type).add("comment", comment)
                .add("isFirst", isFirst).add("afterColumn", afterColumn).add("isCascade", isCascade).toString();
    }
}

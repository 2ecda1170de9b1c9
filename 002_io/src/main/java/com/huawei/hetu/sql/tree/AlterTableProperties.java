/*
 * Holds a syntax-tree statement that carries a table name and an optional map of string properties
 * for that table. Both public constructors pass to a private one, which rejects a null name with a
 * NullPointerException but stores the property Optional as given. accept calls
 * visitAlterProperties, getChildren reports no children, and equals and hashCode cover both
 * fields.
 */
package com.huawei.hetu.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import io.braberix.sql.tree.AstVisitor;
import io.braberix.sql.tree.Node;
import io.braberix.sql.tree.NodeLocation;
import io.braberix.sql.tree.QualifiedName;
import io.braberix.sql.tree.Statement;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class AlterTableProperties
        extends Statement
{
    private final QualifiedName tableName;
    private final Optional<Map<String, String>> dbProperties;

    private AlterTableProperties(Optional<NodeLocation> location, QualifiedName name,
            Optional<Map<String, String>> dbProperties)
    {
        super(location);
        // Only the name is checked. A null dbProperties argument is stored as is, and
        // getProperties then returns null instead of an empty Optional.
        this.tableName = Objects.requireNonNull(name, "table is null");
        this.dbProperties = dbProperties;
    }

    public AlterTableProperties(NodeLocation location, QualifiedName name, Optional<Map<String, String>> dbProperties)
    {
        this(Optional.of(location), name, dbProperties);
    }

    public AlterTableProperties(QualifiedName name, Optional<Map<String, String>> dbProperties)
    {
        this(Optional.empty(), name, dbProperties);
    }

    public QualifiedName getName()
    {
        return tableName;
    }

    public Optional<Map<String, String>> getProperties()
    {
        return dbProperties;
    }

    @Override
    public List<Node> getChildren()
    {
        // The builder gets no elements, so the result is an empty list, just as ImmutableList.of()
        // would give.
        ImmutableList.Builder<Node> nodes = ImmutableList.builder();
        return nodes.build();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tableName, dbProperties);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterProperties(this, context);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // An exact class comparison, so a subclass instance is never equal to this class and
        // equals stays symmetric.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        AlterTableProperties o = (AlterTableProperties) obj;
        return Objects.equals(tableName, o.tableName)
                && Objects.equals(dbProperties, o.dbProperties);
    }

    @Override
    public String toString()
    {
        // The field tableName is labelled tableName here, while its getter is named getName.
        return MoreObjects.toStringHelper(this)
                .add("tableName", tableName)
                .add("dbProperties", dbProperties)
                .toString();
    }
}

/*
 * Holds a syntax-tree statement for changing a view. It keeps the view name, a query, a change
 * kind and a property map, and parts left out are null rather than Optional. Six public
 * constructors cover the combinations of location, change kind and properties, passing null for
 * whatever they omit. All six pass to a private constructor that null-checks only the name. accept
 * calls visitAlterView, getChildren exposes the query as the only child when one is present, and
 * equals and hashCode cover all four fields.
 */
package io.braberix.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * DDL statement to update the attributes of an existing view
 */
public class AlterView
        extends Statement
{
    public enum AlterViewType
    {
        TBLPROPERTIES, ASSELECT
    }

    private final QualifiedName name;
    private final Query query;
    /**
     * Null when the node is built through either of the two constructors that take only a name and
     * a query.
     */
    private final AlterViewType alterViewType;
    /**
     * Null unless given through one of the two constructors that take alterViewDetails.
     */
    private final Map<String, String> properties;

    public AlterView(QualifiedName name, Query query)
    {
        this(Optional.empty(), name, query, null, null);
    }

    public AlterView(NodeLocation location, QualifiedName name, Query query)
    {
        this(Optional.of(location), name, query, null, null);
    }

    public AlterView(NodeLocation location, QualifiedName qualifiedName, Query query,
            AlterViewType alterViewType)
    {
        this(Optional.of(location), qualifiedName, query, alterViewType, null);
    }

    public AlterView(QualifiedName name, Query query, AlterViewType alterViewType)
    {
        this(Optional.empty(), name, query, alterViewType, null);
    }

    public AlterView(QualifiedName name, Query query, AlterViewType alterViewType,
            Map<String, String> alterViewDetails)
    {
        this(Optional.empty(), name, query, alterViewType, alterViewDetails);
    }

    public AlterView(NodeLocation location, QualifiedName name, Query query,
            AlterViewType alterViewType, Map<String, String> alterViewDetails)
    {
        this(Optional.of(location), name, query, alterViewType, alterViewDetails);
    }

    private AlterView(Optional<NodeLocation> location, QualifiedName name, Query query,
            AlterViewType alterViewType, Map<String, String> alterViewDetails)
    {
        super(location);
        // Only the name is required, so a null query is stored and getChildren has to handle it.
        this.name = Objects.requireNonNull(name, "name is null");
        this.query = query;
        this.alterViewType = alterViewType;
        this.properties = alterViewDetails;
    }

    public QualifiedName getName()
    {
        return name;
    }

    public Query getQuery()
    {
        return query;
    }

    public AlterViewType getAlterViewType()
    {
        return alterViewType;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterView(this, context);
    }

    @Override
    public List<Node> getChildren()
    {
        // ImmutableList.of rejects null elements, so this check is what lets a node without a
        // query return an empty child list instead of throwing.
        if (query != null) {
            return ImmutableList.of(query);
        }

        return ImmutableList.of();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares. Null fields hash through Objects.hash
        // without failing.
        return Objects.hash(name, query, alterViewType, properties);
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
        AlterView o = (AlterView) obj;
        return Objects.equals(name, o.name)
                && Objects.equals(query, o.query)
                && Objects.equals(alterViewType, o.alterViewType)
                && Objects.equals(properties, o.properties);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("query", query)
                .toString();
    }
}

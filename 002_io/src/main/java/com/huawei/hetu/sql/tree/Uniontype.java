/*
 * Represents an expression holding an ordered list of expressions whose first element serves as
 * the tag, read and replaced through getTag and setTag. The constructor copies the given list into
 * a new ArrayList, so later changes to the caller's list do not reach the node. setTag changes the
 * node's own copy.
 */
package com.huawei.hetu.sql.tree;

import io.braberix.sql.tree.AstVisitor;
import io.braberix.sql.tree.Expression;
import io.braberix.sql.tree.Node;
import io.braberix.sql.tree.NodeLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class Uniontype
        extends Expression
{
    private final List<Expression> values;

    public Uniontype(List<Expression> values)
    {
        this(Optional.empty(), values);
    }

    public Uniontype(NodeLocation location, List<Expression> values)
    {
        this(Optional.of(location), values);
    }

    private Uniontype(Optional<NodeLocation> location, List<Expression> values)
    {
        super(location);

        // A null list fails here with a NullPointerException. An empty list is accepted, but
        // getTag and setTag then throw IndexOutOfBoundsException.
        Objects.requireNonNull(values, "values are null");
        this.values = new ArrayList<>(values);
    }

    public List<Expression> getValues()
    {
        return values;
    }

    public Expression getTag()
    {
        return values.get(0);
    }

    public void setTag(Expression tag)
    {
        // Replaces the first element in place. The same list backs getValues, getChildren, equals
        // and hashCode, so a new tag also changes traversal, equality and the hash.
        values.set(0, tag);
    }

    @Override
    protected <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitUniontype(this, context);
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return values;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(values);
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
        Uniontype other = (Uniontype) obj;
        return Objects.equals(values, other.values);
    }
}

// Stand-in for the engine's Node: the base of every statement and expression AST node.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Optional;

public abstract class Node
{
    private final Optional<NodeLocation> location;

    protected Node(Optional<NodeLocation> location)
    {
        this.location = location;
    }

    protected <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitNode(this, context);
    }

    public Optional<NodeLocation> getLocation()
    {
        return location;
    }

    public abstract List<? extends Node> getChildren();
}

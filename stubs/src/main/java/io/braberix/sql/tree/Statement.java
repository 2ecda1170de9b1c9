// Stand-in for the engine's Statement: the base of the statement AST nodes.
package io.braberix.sql.tree;

import java.util.Optional;

public abstract class Statement
        extends Node
{
    protected Statement(Optional<NodeLocation> location)
    {
        super(location);
    }

    @Override
    protected <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitStatement(this, context);
    }
}

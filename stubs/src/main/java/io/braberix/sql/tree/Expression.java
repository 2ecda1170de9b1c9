// Stand-in for the engine's Expression: the base of the expression AST nodes.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Optional;

public abstract class Expression
        extends Node
{
    protected Expression(Optional<NodeLocation> location)
    {
        super(location);
    }

    @Override
    protected <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitExpression(this, context);
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return List.of();
    }
}

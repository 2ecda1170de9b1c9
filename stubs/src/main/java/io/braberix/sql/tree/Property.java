// Stand-in for the engine's Property: a name = value property of a column or table.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Optional;

public class Property
        extends Node
{
    private final Identifier name;
    private final Expression value;

    public Property(Identifier name, Expression value)
    {
        super(Optional.empty());
        this.name = name;
        this.value = value;
    }

    public Identifier getName()
    {
        return name;
    }

    public Expression getValue()
    {
        return value;
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return List.of(name, value);
    }
}

// Stand-in for the engine's ColumnDefinition: a column as a statement defines it.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Optional;

public final class ColumnDefinition
        extends Node
{
    private final Identifier name;
    private final String type;
    private final boolean nullable;
    private final List<Property> properties;
    private final Optional<String> comment;

    public ColumnDefinition(Identifier name, String type, boolean nullable, List<Property> properties, Optional<String> comment)
    {
        super(Optional.empty());
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.properties = properties;
        this.comment = comment;
    }

    public Identifier getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public List<Property> getProperties()
    {
        return properties;
    }

    public Optional<String> getComment()
    {
        return comment;
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return properties;
    }
}

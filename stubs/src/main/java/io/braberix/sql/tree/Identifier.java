// Stand-in for the engine's Identifier: a name as written in the statement.
package io.braberix.sql.tree;

import java.util.Objects;
import java.util.Optional;

public class Identifier
        extends Expression
{
    private final String value;

    public Identifier(String value)
    {
        super(Optional.empty());
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Identifier && Objects.equals(value, ((Identifier) obj).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return value;
    }
}

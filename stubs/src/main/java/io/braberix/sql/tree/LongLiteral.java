// Stand-in for the engine's LongLiteral: a whole-number literal.
package io.braberix.sql.tree;

import java.util.Optional;

public class LongLiteral
        extends Expression
{
    private final long value;

    public LongLiteral(String value)
    {
        super(Optional.empty());
        this.value = Long.parseLong(value);
    }

    public long getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof LongLiteral && value == ((LongLiteral) obj).value;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(value);
    }

    @Override
    public String toString()
    {
        return Long.toString(value);
    }
}

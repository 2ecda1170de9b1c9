// Stand-in for the engine's StringLiteral: a quoted text literal.
package io.braberix.sql.tree;

import java.util.Objects;
import java.util.Optional;

/**
 * Text literal with no location, compared by text, printed in single quotes.
 */
public class StringLiteral
        extends Expression
{
    private final String value;

    public StringLiteral(String value)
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
        return obj instanceof StringLiteral && Objects.equals(value, ((StringLiteral) obj).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(value);
    }

    @Override
    public String toString()
    {
        return "'" + value + "'";
    }
}

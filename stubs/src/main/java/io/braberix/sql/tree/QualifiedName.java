// Stand-in for the engine's QualifiedName: a dotted name such as catalog.schema.table, lower-cased.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class QualifiedName
{
    private final List<String> parts;

    private QualifiedName(List<String> parts)
    {
        this.parts = parts;
    }

    public static QualifiedName of(String first, String... rest)
    {
        return new QualifiedName(Stream.concat(Stream.of(first), Stream.of(rest))
                .map(part -> part.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toUnmodifiableList()));
    }

    public List<String> getParts()
    {
        return parts;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof QualifiedName && parts.equals(((QualifiedName) obj).parts);
    }

    @Override
    public int hashCode()
    {
        return parts.hashCode();
    }

    @Override
    public String toString()
    {
        return String.join(".", parts);
    }
}

// Stand-in for the engine's ColumnMetadata: a column's name, type, nullability, comment, extra info,
// visibility and properties.
package io.braberix.spi.connector;

import io.braberix.spi.type.Type;

import java.util.Map;

/**
 * The two-argument form gives a nullable, visible column with no comment, extra info or
 * properties; toString adds only the parts that are set, so a non-null column reads name, type,
 * then NOT NULL.
 */
public class ColumnMetadata
{
    private final String name;
    private final Type type;
    private final boolean nullable;
    private final String comment;
    private final String extraInfo;
    private final boolean hidden;
    private final Map<String, Object> properties;

    public ColumnMetadata(String name, Type type)
    {
        this(name, type, true, null, null, false, Map.of());
    }

    public ColumnMetadata(String name, Type type, boolean nullable, String comment, String extraInfo, boolean hidden, Map<String, Object> properties)
    {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.comment = comment;
        this.extraInfo = extraInfo;
        this.hidden = hidden;
        this.properties = properties;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public String getExtraInfo()
    {
        return extraInfo;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    @Override
    public String toString()
    {
        return name + " " + type.getDisplayName() + (nullable ? "" : " NOT NULL") + (comment == null ? "" : " COMMENT '" + comment + "'")
                + (extraInfo == null ? "" : " (" + extraInfo + ")") + (properties.isEmpty() ? "" : " WITH " + properties);
    }
}

// Stand-in for the engine's SchemaTableName: a table's name within its catalog, lower-cased.
package io.braberix.spi.connector;

import java.util.Locale;
import java.util.Objects;

/**
 * Both parts are lower-cased, so S.T and s.t are equal.
 */
public final class SchemaTableName
{
    private final String schemaName;
    private final String tableName;

    public SchemaTableName(String schemaName, String tableName)
    {
        this.schemaName = schemaName.toLowerCase(Locale.ENGLISH);
        this.tableName = tableName.toLowerCase(Locale.ENGLISH);
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getTableName()
    {
        return tableName;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SchemaTableName && toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(schemaName, tableName);
    }

    @Override
    public String toString()
    {
        return schemaName + "." + tableName;
    }
}

// Stand-in for the engine's ConnectorTableMetadata: a table's name, columns and properties.
package io.braberix.spi.connector;

import java.util.List;
import java.util.Map;

/**
 * Without properties, the table gets an empty immutable map.
 */
public class ConnectorTableMetadata
{
    private final SchemaTableName table;
    private final List<ColumnMetadata> columns;
    private final Map<String, Object> properties;

    public ConnectorTableMetadata(SchemaTableName table, List<ColumnMetadata> columns)
    {
        this(table, columns, Map.of());
    }

    public ConnectorTableMetadata(SchemaTableName table, List<ColumnMetadata> columns, Map<String, Object> properties)
    {
        this.table = table;
        this.columns = columns;
        this.properties = properties;
    }

    public SchemaTableName getTable()
    {
        return table;
    }

    public List<ColumnMetadata> getColumns()
    {
        return columns;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }
}

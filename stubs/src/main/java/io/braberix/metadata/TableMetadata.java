// Stand-in for the engine's TableMetadata: a table's catalog and its connector metadata.
package io.braberix.metadata;

import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorTableMetadata;

import java.util.List;

/**
 * Columns come straight from the wrapped connector metadata.
 */
public class TableMetadata
{
    private final String catalogName;
    private final ConnectorTableMetadata metadata;

    public TableMetadata(String catalogName, ConnectorTableMetadata metadata)
    {
        this.catalogName = catalogName;
        this.metadata = metadata;
    }

    public ConnectorTableMetadata getMetadata()
    {
        return metadata;
    }

    public List<ColumnMetadata> getColumns()
    {
        return metadata.getColumns();
    }
}

// Stand-in for the engine's TableHandle: a table's catalog and its connector's handle on it.
package io.braberix.spi.metadata;

import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ConnectorTableHandle;

/**
 * Full name is the catalog, a dot, then the connector's schema-prefixed table name: c.s.t.
 */
public final class TableHandle
{
    private final CatalogName catalogName;
    private final ConnectorTableHandle connectorHandle;

    public TableHandle(CatalogName catalogName, ConnectorTableHandle connectorHandle)
    {
        this.catalogName = catalogName;
        this.connectorHandle = connectorHandle;
    }

    public CatalogName getCatalogName()
    {
        return catalogName;
    }

    public ConnectorTableHandle getConnectorHandle()
    {
        return connectorHandle;
    }

    public String getFullyQualifiedName()
    {
        return catalogName.getCatalogName() + "." + connectorHandle.getSchemaPrefixedTableName();
    }

    @Override
    public String toString()
    {
        return getFullyQualifiedName();
    }
}

// Stand-in for the engine's Metadata: the catalog, table, type and DDL calls that the project's code makes.
package io.braberix.metadata;

import io.braberix.Session;
import io.braberix.spi.connector.CatalogName;
import io.braberix.spi.connector.ColumnHandle;
import io.braberix.spi.connector.ColumnMetadata;
import io.braberix.spi.connector.ConnectorCapabilities;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.spi.metadata.TableHandle;
import io.braberix.spi.metastore.model.PartitionEntity;
import io.braberix.spi.type.Type;
import io.braberix.spi.type.TypeSignature;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface Metadata
{
    Optional<CatalogName> getCatalogHandle(Session session, String catalogName);

    Optional<TableHandle> getTableHandle(Session session, QualifiedObjectName tableName);

    Map<String, ColumnHandle> getColumnHandles(Session session, TableHandle tableHandle);

    TableMetadata getTableMetadata(Session session, TableHandle tableHandle);

    TableMetadata getTableMetadata(Session session, TableHandle tableHandle, boolean includePartitions);

    String getPartitionName(Session session, TableHandle tableHandle, PartitionEntity partition);

    double getRowCount(Session session, TableHandle tableHandle);

    Type getType(TypeSignature signature);

    Set<ConnectorCapabilities> getConnectorCapabilities(Session session, CatalogName catalogName);

    boolean isPushDownSupported(Session session, TableHandle tableHandle);

    ColumnPropertyManager getColumnPropertyManager();

    void addColumns(Session session, TableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partition, boolean cascade);

    void replaceColumns(Session session, TableHandle tableHandle, List<ColumnMetadata> columns, Map<String, Object> partition, boolean cascade);

    void alterFileFormat(Session session, TableHandle tableHandle, Map<String, String> partition, String fileFormat);
}

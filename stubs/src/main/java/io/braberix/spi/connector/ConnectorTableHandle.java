// Stand-in for the engine's ConnectorTableHandle: a connector's handle on one table, and the statement a
// connector optimizer pushed down into it, if any.
package io.braberix.spi.connector;

import java.util.Optional;

public interface ConnectorTableHandle
{
    String getSchemaPrefixedTableName();

    default Optional<String> getOptimizedScanStatement()
    {
        return Optional.empty();
    }
}

// Stand-in for the engine's ColumnHandle: a connector's handle on one column.
package io.braberix.spi.connector;

public interface ColumnHandle
{
}

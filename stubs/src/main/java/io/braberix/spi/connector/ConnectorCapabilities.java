// Stand-in for the engine's ConnectorCapabilities: what a connector declares it supports.
package io.braberix.spi.connector;

public enum ConnectorCapabilities
{
    NOT_NULL_COLUMN_CONSTRAINT,
}

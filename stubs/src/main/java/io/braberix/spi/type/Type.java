// Stand-in for the engine's Type: a SQL type known by its display name.
package io.braberix.spi.type;

public interface Type
{
    String getDisplayName();
}

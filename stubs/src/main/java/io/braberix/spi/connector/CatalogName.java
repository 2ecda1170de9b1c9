// Stand-in for the engine's CatalogName: the name of a catalog.
package io.braberix.spi.connector;

/**
 * Equality and hash follow the name, case-sensitively.
 */
public final class CatalogName
{
    private final String catalogName;

    public CatalogName(String catalogName)
    {
        this.catalogName = catalogName;
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CatalogName && catalogName.equals(((CatalogName) obj).catalogName);
    }

    @Override
    public int hashCode()
    {
        return catalogName.hashCode();
    }

    @Override
    public String toString()
    {
        return catalogName;
    }
}

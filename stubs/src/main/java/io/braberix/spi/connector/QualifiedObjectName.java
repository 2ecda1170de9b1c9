// Stand-in for the engine's QualifiedObjectName: catalog, schema and object name.
package io.braberix.spi.connector;

import java.util.Locale;

/**
 * All three parts are lower-cased, so names differing only in case are equal: C.S.T equals c.s.t.
 */
public final class QualifiedObjectName
{
    private final String catalogName;
    private final String schemaName;
    private final String objectName;

    public QualifiedObjectName(String catalogName, String schemaName, String objectName)
    {
        this.catalogName = catalogName.toLowerCase(Locale.ENGLISH);
        this.schemaName = schemaName.toLowerCase(Locale.ENGLISH);
        this.objectName = objectName.toLowerCase(Locale.ENGLISH);
    }

    public String getCatalogName()
    {
        return catalogName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public SchemaTableName asSchemaTableName()
    {
        return new SchemaTableName(schemaName, objectName);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof QualifiedObjectName && toString().equals(obj.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return catalogName + "." + schemaName + "." + objectName;
    }
}

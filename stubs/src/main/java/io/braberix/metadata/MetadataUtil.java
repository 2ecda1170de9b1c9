// Stand-in for the engine's MetadataUtil: completes a table name with the session's catalog and schema.
package io.braberix.metadata;

import io.braberix.Session;
import io.braberix.spi.connector.QualifiedObjectName;
import io.braberix.sql.analyzer.SemanticErrorCode;
import io.braberix.sql.analyzer.SemanticException;
import io.braberix.sql.tree.Node;
import io.braberix.sql.tree.QualifiedName;

import java.util.List;

/**
 * Fills missing leading parts from the session: a.b with session catalog c gives c.a.b; more than
 * three parts throws MISSING_TABLE.
 */
public final class MetadataUtil
{
    private MetadataUtil() {}

    public static QualifiedObjectName createQualifiedObjectName(Session session, Node node, QualifiedName name)
    {
        List<String> parts = name.getParts();
        if (parts.size() > 3) {
            throw new SemanticException(SemanticErrorCode.MISSING_TABLE, node, "Too many dots in table name: %s", name);
        }
        int size = parts.size();
        String schema = size > 1 ? parts.get(size - 2) : session.getSchema().orElseThrow(() ->
                new SemanticException(SemanticErrorCode.SCHEMA_NOT_SPECIFIED, node, "Schema must be specified when session schema is not set"));
        String catalog = size > 2 ? parts.get(0) : session.getCatalog().orElseThrow(() ->
                new SemanticException(SemanticErrorCode.CATALOG_NOT_SPECIFIED, node, "Catalog must be specified when session catalog is not set"));
        return new QualifiedObjectName(catalog, schema, parts.get(size - 1));
    }
}

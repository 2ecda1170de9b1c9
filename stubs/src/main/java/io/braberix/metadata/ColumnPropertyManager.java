// Stand-in for the engine's column property manager: evaluates the literal values of column properties.
package io.braberix.metadata;

import io.braberix.Session;
import io.braberix.spi.connector.CatalogName;
import io.braberix.sql.tree.Expression;
import io.braberix.sql.tree.LongLiteral;
import io.braberix.sql.tree.StringLiteral;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnPropertyManager
{
    public Map<String, Object> getProperties(CatalogName catalog, String catalogName, Map<String, Expression> sqlProperties, Session session,
            Metadata metadata, List<Expression> parameters)
    {
        // Any property name is accepted here; the engine rejects properties the catalog does not
        // declare.
        Map<String, Object> properties = new LinkedHashMap<>();
        sqlProperties.forEach((name, value) -> properties.put(name, value instanceof LongLiteral ? (Object) ((LongLiteral) value).getValue()
                : value instanceof StringLiteral ? ((StringLiteral) value).getValue() : value.toString()));
        return properties;
    }
}

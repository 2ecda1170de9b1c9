// Stand-in for the engine's NodeUtils: turns a list of properties into a name-to-value map.
package io.braberix.sql;

import io.braberix.sql.tree.Expression;
import io.braberix.sql.tree.Property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NodeUtils
{
    private NodeUtils() {}

    public static Map<String, Expression> mapFromProperties(List<Property> properties)
    {
        Map<String, Expression> map = new LinkedHashMap<>();
        for (Property property : properties) {
            if (map.put(property.getName().getValue().toLowerCase(Locale.ENGLISH), property.getValue()) != null) {
                throw new IllegalArgumentException("Duplicate property: " + property.getName());
            }
        }
        return map;
    }
}

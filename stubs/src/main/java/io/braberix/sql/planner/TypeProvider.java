// Stand-in for the engine's TypeProvider: the type of each symbol of a plan.
package io.braberix.sql.planner;

import io.braberix.spi.plan.Symbol;
import io.braberix.spi.type.Type;

import java.util.Map;

public final class TypeProvider
{
    private final Map<Symbol, Type> types;

    private TypeProvider(Map<Symbol, Type> types)
    {
        this.types = types;
    }

    public static TypeProvider copyOf(Map<Symbol, Type> types)
    {
        return new TypeProvider(Map.copyOf(types));
    }

    public Type get(Symbol symbol)
    {
        Type type = types.get(symbol);
        if (type == null) {
            throw new IllegalArgumentException("No type for symbol " + symbol);
        }
        return type;
    }
}

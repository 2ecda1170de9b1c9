// Stand-in for the engine's PlanSymbolAllocator: makes symbols with unique names and remembers their types.
package io.braberix.sql.planner;

import io.braberix.spi.plan.Symbol;
import io.braberix.spi.type.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlanSymbolAllocator
{
    private final Map<Symbol, Type> symbols = new LinkedHashMap<>();

    public Symbol newSymbol(String nameHint, Type type)
    {
        // The hint keeps its case here; the engine's allocator lower-cases it first.
        Symbol symbol = new Symbol(nameHint);
        for (int suffix = 1; symbols.containsKey(symbol); suffix++) {
            symbol = new Symbol(nameHint + "_" + suffix);
        }
        symbols.put(symbol, type);
        return symbol;
    }

    public TypeProvider getTypes()
    {
        return TypeProvider.copyOf(symbols);
    }
}

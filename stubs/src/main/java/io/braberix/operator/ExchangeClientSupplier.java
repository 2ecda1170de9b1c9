// Stand-in for the engine's ExchangeClientSupplier: makes exchange clients over the query manager's queries.
package io.braberix.operator;

import io.braberix.execution.QueryManager;
import io.braberix.memory.context.SimpleLocalMemoryContext;

public class ExchangeClientSupplier
{
    private final QueryManager queryManager;

    public ExchangeClientSupplier(QueryManager queryManager)
    {
        this.queryManager = queryManager;
    }

    public ExchangeClient get(SimpleLocalMemoryContext systemMemoryContext)
    {
        return new ExchangeClient(queryManager);
    }
}

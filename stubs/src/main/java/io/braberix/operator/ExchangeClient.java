// Stand-in for the engine's ExchangeClient: reads the output rows of the queries at the locations it is given.
package io.braberix.operator;

import io.braberix.dispatcher.DispatchQuery;
import io.braberix.execution.QueryManager;

import java.io.Closeable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Each location becomes a query through the query manager; pollPage gives one row from the first
 * query that has one, else null.
 */
public class ExchangeClient
        implements Closeable
{
    private final QueryManager queryManager;
    private final List<DispatchQuery> sources = new ArrayList<>();
    private boolean noMoreLocations;
    private boolean closed;

    public ExchangeClient(QueryManager queryManager)
    {
        this.queryManager = queryManager;
    }

    public synchronized void addLocation(URI location)
    {
        sources.add(queryManager.getOutputSource(location));
    }

    public synchronized void noMoreLocations()
    {
        noMoreLocations = true;
    }

    public synchronized List<Object> pollPage()
    {
        for (DispatchQuery source : sources) {
            List<Object> row = source.pollOutput();
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    public synchronized boolean isFinished()
    {
        return closed || (noMoreLocations && sources.stream().allMatch(source -> source.getState().isDone()));
    }

    @Override
    public synchronized void close()
    {
        closed = true;
        sources.clear();
    }
}

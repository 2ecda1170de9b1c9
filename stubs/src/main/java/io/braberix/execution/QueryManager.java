// Stand-in for the engine's QueryManager: the queries that the dispatch manager created, their states, and where
// their output can be read.
package io.braberix.execution;

import io.braberix.dispatcher.DispatchQuery;
import io.braberix.spi.QueryId;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class QueryManager
{
    private final Map<QueryId, DispatchQuery> queries = new ConcurrentHashMap<>();

    public void addQuery(DispatchQuery query)
    {
        queries.put(query.getQueryId(), query);
    }

    public DispatchQuery getQuery(QueryId queryId)
    {
        DispatchQuery query = queries.get(queryId);
        if (query == null) {
            throw new NoSuchElementException("Query not found: " + queryId);
        }
        return query;
    }

    public QueryState getQueryState(QueryId queryId)
    {
        return getQuery(queryId).getState();
    }

    public List<URI> getOutputLocations(QueryId queryId)
    {
        return List.of(URI.create("memory:" + getQuery(queryId).getQueryId()));
    }

    public DispatchQuery getOutputSource(URI location)
    {
        return getQuery(new QueryId(location.getSchemeSpecificPart()));
    }
}

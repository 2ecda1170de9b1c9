// Stand-in for the engine's DispatchQuery: a query's state, its listeners, its error code and the output rows that
// have not been read yet. A query with output finishes once all of it has been read.
package io.braberix.dispatcher;

import io.braberix.execution.QueryState;
import io.braberix.spi.QueryId;
import io.braberix.spi.StandardErrorCode;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DispatchQuery
{
    private final QueryId queryId;
    private final List<Consumer<QueryState>> listeners = new CopyOnWriteArrayList<>();
    private final Queue<List<Object>> output = new ArrayDeque<>();
    private QueryState state = QueryState.QUEUED;
    private Optional<StandardErrorCode> errorCode = Optional.empty();

    public DispatchQuery(QueryId queryId)
    {
        this.queryId = queryId;
    }

    public QueryId getQueryId()
    {
        return queryId;
    }

    public synchronized QueryState getState()
    {
        return state;
    }

    public synchronized Optional<StandardErrorCode> getErrorCode()
    {
        return errorCode;
    }

    public synchronized void addStateChangeListener(Consumer<QueryState> listener)
    {
        listeners.add(listener);
        listener.accept(state);
    }

    synchronized void advanceTo(QueryState target)
    {
        while (state.ordinal() < target.ordinal()) {
            setState(QueryState.values()[state.ordinal() + 1]);
        }
    }

    synchronized void fail(StandardErrorCode code)
    {
        errorCode = Optional.of(code);
        setState(QueryState.FAILED);
    }

    synchronized void finish(List<List<Object>> rows)
    {
        output.addAll(rows);
        advanceTo(rows.isEmpty() ? QueryState.FINISHED : QueryState.FINISHING);
    }

    public synchronized List<Object> pollOutput()
    {
        List<Object> row = output.poll();
        if (row == null && state == QueryState.FINISHING) {
            advanceTo(QueryState.FINISHED);
        }
        return row;
    }

    private void setState(QueryState newState)
    {
        state = newState;
        listeners.forEach(listener -> listener.accept(newState));
    }
}

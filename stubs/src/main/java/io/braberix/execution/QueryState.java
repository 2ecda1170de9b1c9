// Stand-in for the engine's QueryState: a query's states, declared in the order a query moves through them.
package io.braberix.execution;

public enum QueryState
{
    QUEUED,
    WAITING_FOR_RESOURCES,
    DISPATCHING,
    PLANNING,
    STARTING,
    RUNNING,
    FINISHING,
    FINISHED,
    FAILED;

    public boolean isDone()
    {
        return this == FINISHED || this == FAILED;
    }
}

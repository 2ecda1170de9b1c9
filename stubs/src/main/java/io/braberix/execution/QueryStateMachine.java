// Stand-in for the engine's QueryStateMachine: here it only carries the query's session.
package io.braberix.execution;

import io.braberix.Session;

public class QueryStateMachine
{
    private final Session session;

    public QueryStateMachine(Session session)
    {
        this.session = session;
    }

    public Session getSession()
    {
        return session;
    }
}

// Stand-in for the engine's DefaultSessionContext: the session context of an existing session.
package io.braberix.server;

import io.braberix.Session;

public class DefaultSessionContext
        implements SessionContext
{
    private final Session session;

    public DefaultSessionContext(Session session, boolean internal)
    {
        this.session = session;
    }
}

// Stand-in for the engine's QueryId: the id of a query.
package io.braberix.spi;

public final class QueryId
{
    private final String id;

    public QueryId(String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof QueryId && id.equals(((QueryId) obj).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}

// Stand-in for the engine's Query: a query statement, here only its text.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class Query
        extends Statement
{
    private final String sql;

    public Query(String sql)
    {
        super(Optional.empty());
        this.sql = sql;
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return List.of();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Query && Objects.equals(sql, ((Query) obj).sql);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(sql);
    }

    @Override
    public String toString()
    {
        return sql;
    }
}

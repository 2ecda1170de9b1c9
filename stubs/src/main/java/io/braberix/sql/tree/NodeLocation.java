// Stand-in for the engine's NodeLocation: where a node stands in the statement text.
package io.braberix.sql.tree;

public final class NodeLocation
{
    private final int line;
    private final int column;

    public NodeLocation(int line, int column)
    {
        this.line = line;
        this.column = column;
    }
}

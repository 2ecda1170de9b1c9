// Stand-in for the engine's AssignmentItem: one name = value pair, such as a partition column and its value.
package io.braberix.sql.tree;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class AssignmentItem
        extends Node
{
    private final QualifiedName name;
    private final Expression value;

    public AssignmentItem(QualifiedName name, Expression value)
    {
        super(Optional.empty());
        this.name = name;
        this.value = value;
    }

    public QualifiedName getName()
    {
        return name;
    }

    public Expression getValue()
    {
        return value;
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return List.of(value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AssignmentItem && name.equals(((AssignmentItem) obj).name)
                && value.equals(((AssignmentItem) obj).value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, value);
    }
}

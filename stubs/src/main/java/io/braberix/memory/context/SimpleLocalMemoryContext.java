// Stand-in for the engine's SimpleLocalMemoryContext: the memory context handed to an exchange client.
package io.braberix.memory.context;

public class SimpleLocalMemoryContext
{
    private final AggregatedMemoryContext parent;
    private final String allocationTag;

    public SimpleLocalMemoryContext(AggregatedMemoryContext parent, String allocationTag)
    {
        this.parent = parent;
        this.allocationTag = allocationTag;
    }
}

// Stand-in for the engine's AggregatedMemoryContext: the parent of memory contexts; nothing is tracked here.
package io.braberix.memory.context;

public class AggregatedMemoryContext
{
    public static AggregatedMemoryContext newSimpleAggregatedMemoryContext()
    {
        return new AggregatedMemoryContext();
    }
}

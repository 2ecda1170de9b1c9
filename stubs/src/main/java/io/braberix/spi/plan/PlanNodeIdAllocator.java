// Stand-in for the engine's PlanNodeIdAllocator: hands out a new plan node id each call.
package io.braberix.spi.plan;

import java.util.concurrent.atomic.AtomicInteger;

public class PlanNodeIdAllocator
{
    private final AtomicInteger nextId = new AtomicInteger();

    public PlanNodeId getNextId()
    {
        return new PlanNodeId(Integer.toString(nextId.getAndIncrement()));
    }
}

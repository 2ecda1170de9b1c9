// Stand-in for the engine's SliceState: an aggregation state holding one slice.
package io.braberix.operator.aggregation.state;

import io.airlift.slice.Slice;

public interface SliceState
{
    Slice getSlice();

    void setSlice(Slice value);
}

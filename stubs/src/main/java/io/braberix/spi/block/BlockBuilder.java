// Stand-in for the engine's BlockBuilder: collects the values written to it, one entry a position.
package io.braberix.spi.block;

import java.util.ArrayList;
import java.util.List;

/**
 * writeLong only buffers; closeEntry adds the buffered value as a position, null if nothing was
 * written.
 */
public class BlockBuilder
{
    private final List<Long> positions = new ArrayList<>();
    private Long current;

    public BlockBuilder writeLong(long value)
    {
        current = value;
        return this;
    }

    public BlockBuilder closeEntry()
    {
        positions.add(current);
        current = null;
        return this;
    }

    public BlockBuilder appendNull()
    {
        positions.add(null);
        return this;
    }

    public int getPositionCount()
    {
        return positions.size();
    }

    public boolean isNull(int position)
    {
        return positions.get(position) == null;
    }

    public long getLong(int position)
    {
        return positions.get(position);
    }
}

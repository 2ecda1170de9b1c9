// Stand-in for the engine's DoubleType: the double SQL type, which writes its values to a block.
package io.braberix.spi.type;

import io.braberix.spi.block.BlockBuilder;

public final class DoubleType
        extends AbstractType
{
    public static final DoubleType DOUBLE = new DoubleType();

    private DoubleType()
    {
        super(new TypeSignature(StandardTypes.DOUBLE));
    }

    public void writeDouble(BlockBuilder blockBuilder, double value)
    {
        blockBuilder.writeLong(Double.doubleToLongBits(value)).closeEntry();
    }
}

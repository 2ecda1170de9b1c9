// Stand-in for the engine's BigintType: the bigint SQL type.
package io.braberix.spi.type;

public final class BigintType
        extends AbstractType
{
    public static final BigintType BIGINT = new BigintType();

    private BigintType()
    {
        super(new TypeSignature(StandardTypes.BIGINT));
    }
}

// Stand-in for the engine's VarcharType: the varchar SQL type.
package io.braberix.spi.type;

public final class VarcharType
        extends AbstractType
{
    public static final VarcharType VARCHAR = new VarcharType();

    private VarcharType()
    {
        super(new TypeSignature(StandardTypes.VARCHAR));
    }
}

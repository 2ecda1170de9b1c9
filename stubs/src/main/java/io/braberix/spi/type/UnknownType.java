// Stand-in for the engine's UnknownType: the unknown SQL type.
package io.braberix.spi.type;

public final class UnknownType
        extends AbstractType
{
    public static final UnknownType UNKNOWN = new UnknownType();

    private UnknownType()
    {
        super(new TypeSignature("unknown"));
    }
}

// Stand-in for the engine's AbstractType: a type named by its signature; types with the same name are equal.
package io.braberix.spi.type;

public abstract class AbstractType
        implements Type
{
    private final TypeSignature signature;

    protected AbstractType(TypeSignature signature)
    {
        this.signature = signature;
    }

    @Override
    public String getDisplayName()
    {
        return signature.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Type && ((Type) other).getDisplayName().equals(getDisplayName());
    }

    @Override
    public int hashCode()
    {
        return getDisplayName().hashCode();
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}

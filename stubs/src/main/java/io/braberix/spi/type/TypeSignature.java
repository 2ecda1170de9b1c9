// Stand-in for the engine's TypeSignature: a type name as written, lower-cased.
package io.braberix.spi.type;

import java.util.Locale;

public final class TypeSignature
{
    private final String base;

    public TypeSignature(String base)
    {
        this.base = base.trim().toLowerCase(Locale.ENGLISH);
    }

    public static TypeSignature parseTypeSignature(String signature)
    {
        // No parsing here: "decimal(10,2)" stays the whole base, where the engine splits off its
        // parameters.
        return new TypeSignature(signature);
    }

    public String getBase()
    {
        return base;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof TypeSignature && ((TypeSignature) other).base.equals(base);
    }

    @Override
    public int hashCode()
    {
        return base.hashCode();
    }

    @Override
    public String toString()
    {
        return base;
    }
}

// Stand-in for the engine's Symbol: the name of a value that a plan node produces.
package io.braberix.spi.plan;

public final class Symbol
{
    private final String name;

    public Symbol(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Symbol && name.equals(((Symbol) obj).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}

// Stand-in for the engine's StandardTypes: the names of the built-in SQL types.
package io.braberix.spi.type;

public final class StandardTypes
{
    public static final String BIGINT = "bigint";
    public static final String DOUBLE = "double";
    public static final String REAL = "real";
    public static final String VARCHAR = "varchar";
    public static final String VARBINARY = "varbinary";

    private StandardTypes() {}
}

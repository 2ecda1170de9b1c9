// Stand-in for the engine's FloatingPointBitsConverterUtil: maps floating-point values to integers of the same order and back.
package io.braberix.operator.aggregation;

/**
 * Negatives get their non-sign bits flipped, so integer order matches numeric order; reapplying
 * the XOR inverts.
 */
public final class FloatingPointBitsConverterUtil
{
    private FloatingPointBitsConverterUtil() {}

    public static long doubleToSortableLong(double value)
    {
        long bits = Double.doubleToLongBits(value);
        return bits ^ ((bits >> 63) & Long.MAX_VALUE);
    }

    public static double sortableLongToDouble(long value)
    {
        return Double.longBitsToDouble(value ^ ((value >> 63) & Long.MAX_VALUE));
    }

    public static int floatToSortableInt(float value)
    {
        int bits = Float.floatToIntBits(value);
        return bits ^ ((bits >> 31) & Integer.MAX_VALUE);
    }

    public static float sortableIntToFloat(int value)
    {
        return Float.intBitsToFloat(value ^ ((value >> 31) & Integer.MAX_VALUE));
    }
}

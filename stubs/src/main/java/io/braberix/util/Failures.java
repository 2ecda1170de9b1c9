// Stand-in for the engine's Failures: raises a PrestoException when a condition does not hold.
package io.braberix.util;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;

public final class Failures
{
    private Failures() {}

    public static void checkCondition(boolean condition, StandardErrorCode errorCode, String formatTemplate, Object... args)
    {
        if (!condition) {
            throw new PrestoException(errorCode, String.format(formatTemplate, args));
        }
    }
}

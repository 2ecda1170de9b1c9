// Stand-in for the engine's PrestoException: a runtime failure carrying a standard error code.
package io.braberix.spi;

public class PrestoException
        extends RuntimeException
{
    private final StandardErrorCode errorCode;

    public PrestoException(StandardErrorCode errorCode, String message)
    {
        this(errorCode, message, null);
    }

    public PrestoException(StandardErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public StandardErrorCode getErrorCode()
    {
        return errorCode;
    }
}

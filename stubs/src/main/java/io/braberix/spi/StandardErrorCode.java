// Stand-in for the engine's StandardErrorCode: the error codes that the project's code and the stand-ins raise.
package io.braberix.spi;

public enum StandardErrorCode
{
    GENERIC_INTERNAL_ERROR,
    NOT_FOUND,
    NOT_SUPPORTED,
    SYNTAX_ERROR,
    INVALID_FUNCTION_ARGUMENT,
    ALREADY_EXISTS,
    TYPE_MISMATCH,
}

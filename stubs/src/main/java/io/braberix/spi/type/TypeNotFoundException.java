// Stand-in for the engine's TypeNotFoundException: thrown for a type signature no type answers to.
package io.braberix.spi.type;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;

public class TypeNotFoundException
        extends PrestoException
{
    public TypeNotFoundException(TypeSignature signature)
    {
        super(StandardErrorCode.TYPE_MISMATCH, "Unknown type: " + signature);
    }
}

package com.huawei.hetu.sqlengine.exception;

/**
 * A secret in the configuration could not be decrypted.
 */
public class HetuCrypterException
        extends RuntimeException
{
    public HetuCrypterException(String message)
    {
        super(message);
    }

    public HetuCrypterException(Throwable cause)
    {
        super(cause);
    }
}

// Stand-in for the crypto library's AppRuntimeException: the failure that CrypterUtil raises.
package org.wcc.framework;

public class AppRuntimeException
        extends RuntimeException
{
    public AppRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

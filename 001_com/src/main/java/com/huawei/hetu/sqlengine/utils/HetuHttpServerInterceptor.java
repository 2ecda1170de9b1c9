/*
 * Decrypts the HTTPS keystore password held in an HttpServerConfig, once, before an intercepted
 * method runs. On the first call, invoke reads a field named config from the target object by
 * reflection. When HTTPS is enabled, it replaces the stored password with CrypterUtil's decrypted
 * value and then sets plaintextFlag, so later calls go straight to proceed. A decryption failure
 * surfaces as HetuCrypterException and stops the call. Any other exception is only logged, leaves
 * the flag unset, so the next call tries again, and lets the method proceed.
 */
package com.huawei.hetu.sqlengine.utils;

import com.huawei.hadoop.security.crypter.CrypterUtil;
import com.huawei.hetu.sqlengine.exception.HetuCrypterException;

import io.airlift.http.server.HttpServerConfig;
import io.airlift.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.wcc.framework.AppRuntimeException;

public class HetuHttpServerInterceptor
        implements MethodInterceptor
{
    Logger log = Logger.get(HetuHttpServerInterceptor.class);

    private boolean plaintextFlag;

    @Override
    public Object invoke(MethodInvocation methodInvocation)
            throws Throwable
    {
        Method method = methodInvocation.getMethod();
        try {
            if (!this.plaintextFlag) {
                // get keystorePassword from encrypt, decrypt it, reset it
                Field field = method.getDeclaringClass().getDeclaredField("config");
                boolean accessable = field.isAccessible();
                try {
                    field.setAccessible(true);
                    HttpServerConfig httpServerConfig = (HttpServerConfig) field.get(methodInvocation.getThis());
                    if (httpServerConfig.isHttpsEnabled()) {
                        String keystorePassword = CrypterUtil.decrypt(httpServerConfig.getKeystorePassword());
                        httpServerConfig.setKeystorePassword(keystorePassword);
                    }
                }
                catch (AppRuntimeException e) {
                    log.error("Decrypt keystore password error");
                    throw new HetuCrypterException("Invalid keystore password");
                }
                finally {
                    // Restoring the field's earlier accessibility in finally keeps the reflective
                    // access limited to this block, even when decryption throws.
                    field.setAccessible(accessable);
                }
                // The flag is also set when HTTPS is disabled, so the config is not examined
                // again.
                this.plaintextFlag = true;
            }
        }
        catch (HetuCrypterException e) {
            throw new HetuCrypterException(e);
        }
        catch (Exception e) {
            log.warn("Some unexpected exception occured: %s", e.getMessage());
        }

        return methodInvocation.proceed();
    }
}

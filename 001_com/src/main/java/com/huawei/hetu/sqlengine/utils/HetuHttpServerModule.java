/*
 * Guice module that attaches one shared HetuHttpServerInterceptor to the HttpServerProvider
 * methods picked by Matchers.any(), so the keystore password is decrypted before those methods
 * run.
 */
package com.huawei.hetu.sqlengine.utils;

import com.google.inject.Binder;
import com.google.inject.matcher.Matchers;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.http.server.HttpServerProvider;

public class HetuHttpServerModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        binder.bindInterceptor(Matchers.identicalTo(HttpServerProvider.class), Matchers.any(),
                new HetuHttpServerInterceptor());
    }
}

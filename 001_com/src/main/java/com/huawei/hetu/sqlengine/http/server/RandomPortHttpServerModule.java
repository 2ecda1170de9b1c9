/*
 * Guice module that binds the port-range config from properties. It resolves every request for the
 * HTTP server info to one shared random-port instance, so its channels are opened once.
 */
package com.huawei.hetu.sqlengine.http.server;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.airlift.configuration.ConfigBinder;
import io.airlift.http.server.HttpServerInfo;

public class RandomPortHttpServerModule implements Module {

    @Override
    public void configure(Binder binder) {
        ConfigBinder.configBinder(binder).bindConfig(RandomPortHttpServerConfig.class);
        binder.bind(HttpServerInfo.class).to(RandomPortHttpServerInfo.class).in(Scopes.SINGLETON);
    }
}

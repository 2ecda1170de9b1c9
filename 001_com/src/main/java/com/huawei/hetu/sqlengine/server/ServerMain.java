/*
 * Builds the server's injector from node, event, HTTP, JSON, JAX-RS, MBean and JMX modules plus a
 * local module, with strict configuration so unused properties fail startup. Once the injector is
 * built, it starts the CleanTmpScanner singleton. It then logs the HTTP, HTTPS and admin URIs and
 * each service announcement. Any failure is logged and ends the process with status 1.
 */
package com.huawei.hetu.sqlengine.server;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;
import com.huawei.hetu.sqlengine.http.server.RandomPortHttpServerModule;
import com.huawei.hetu.sqlengine.jmx.HetuJmxModule;
import com.huawei.hetu.sqlengine.server.security.JaxRsXssFilter;
import com.huawei.hetu.sqlengine.utils.HetuHttpServerModule;
import com.huawei.hetu.util.CleanTmpScanner;

import io.airlift.bootstrap.Bootstrap;
import io.airlift.discovery.client.ServiceAnnouncement;
import io.airlift.event.client.EventModule;
import io.airlift.http.server.HttpServerInfo;
import io.airlift.http.server.HttpServerModule;
import io.airlift.jaxrs.JaxrsModule;
import io.airlift.json.JsonModule;
import io.airlift.log.Logger;
import io.airlift.node.NodeModule;
import io.braberix.server.EchoResource;
import io.braberix.utils.HetuConfig;

import java.util.Set;

import org.weakref.jmx.guice.MBeanModule;

import static io.airlift.configuration.ConfigBinder.configBinder;
import static io.airlift.jaxrs.JaxrsBinder.jaxrsBinder;

/**
 * Starts the server on the configuration file named by the system property "config".
 */
public final class ServerMain
{
    private static final Logger log = Logger.get(ServerMain.class);

    private ServerMain()
    {
    }

    public static void main(String[] args)
    {
        // Binds the configuration class, keeps one shared CleanTmpScanner, and registers the XSS
        // filter and the echo resource with JAX-RS.
        Module server = binder -> {
            configBinder(binder).bindConfig(HetuConfig.class);
            binder.bind(CleanTmpScanner.class).in(Scopes.SINGLETON);
            jaxrsBinder(binder).bind(JaxRsXssFilter.class);
            jaxrsBinder(binder).bind(EchoResource.class);
        };
        try {
            // Modules.override lets RandomPortHttpServerModule replace any binding that
            // HttpServerModule also makes.
            Injector injector = new Bootstrap(
                    new NodeModule(),
                    new EventModule(),
                    Modules.override(new HttpServerModule()).with(new RandomPortHttpServerModule()),
                    new HetuHttpServerModule(),
                    new JsonModule(),
                    new JaxrsModule(),
                    new MBeanModule(),
                    new HetuJmxModule(),
                    server)
                    .strictConfig()
                    .initialize();
            // Runs only after initialize, since the scanner instance comes from the injector.
            injector.getInstance(CleanTmpScanner.class).start();

            HttpServerInfo info = injector.getInstance(HttpServerInfo.class);
            log.info("http listener: %s", info.getHttpUri());
            log.info("https listener: %s", info.getHttpsUri());
            log.info("admin listener: %s", info.getAdminUri());
            // The anonymous TypeLiteral keeps the generic type, so the lookup finds the bound Set
            // of announcements. TestHetuJmxAgent reads the JMX URL from these log lines.
            for (ServiceAnnouncement announcement : injector.getInstance(Key.get(new TypeLiteral<Set<ServiceAnnouncement>>() {}))) {
                log.info("announcement: %s %s", announcement.getType(), announcement.getProperties());
            }
            log.info("======== SERVER STARTED ========");
        }
        catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions, and System.exit ends the JVM
            // even if started threads would keep it alive.
            log.error(e, "Server failed to start");
            System.exit(1);
        }
    }
}

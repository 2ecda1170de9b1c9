/*
 * Wires JMX support into the Guice injector: it binds the JVM's platform MBean server, binds the
 * two JMX config classes from properties, exports a singleton StackTraceMBean under a generated
 * name, and makes HetuJmxAgent a singleton. It also registers a "jmx" service announcement with
 * discovery. That announcement is built by JmxAnnouncementProvider, which receives the agent
 * through setter injection and publishes the agent's URL as its "jmx" property.
 */
package com.huawei.hetu.sqlengine.jmx;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import io.airlift.discovery.client.ServiceAnnouncement;
import io.airlift.jmx.StackTraceMBean;

import java.lang.management.ManagementFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.management.MBeanServer;

import static io.airlift.configuration.ConfigBinder.configBinder;
import static io.airlift.discovery.client.DiscoveryBinder.discoveryBinder;
import static io.airlift.discovery.client.ServiceAnnouncement.serviceAnnouncement;
import static org.weakref.jmx.guice.ExportBinder.newExporter;

public class HetuJmxModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        // Makes Guice fail on a dependency cycle instead of quietly inserting a proxy object.
        binder.disableCircularProxies();

        // Exported MBeans go into the JVM-wide platform server, so standard JMX clients connected
        // to this process see them.
        binder.bind(MBeanServer.class).toInstance(ManagementFactory.getPlatformMBeanServer());

        configBinder(binder).bindConfig(HetuJmxConfig.class);
        configBinder(binder).bindConfig(RandomPortJmxConfig.class);

        newExporter(binder).export(StackTraceMBean.class).withGeneratedName();
        binder.bind(StackTraceMBean.class).in(Scopes.SINGLETON);

        discoveryBinder(binder).bindServiceAnnouncement(JmxAnnouncementProvider.class);

        binder.bind(HetuJmxAgent.class).in(Scopes.SINGLETON);
    }

    static class JmxAnnouncementProvider// Should be constructed by Guice
            implements Provider<ServiceAnnouncement>
    {
        /**
         * Stays null until Guice calls the setter, so get() relies on the injector having fully
         * built this provider first.
         */
        private HetuJmxAgent hetuJmxAgent;

        @Inject
        public void setJmxAgent(HetuJmxAgent hetuJmxAgent)
        {
            this.hetuJmxAgent = hetuJmxAgent;
        }

        @Override
        public ServiceAnnouncement get()
        {
            // The URL is read each time get() runs, so the announcement shows whatever address the
            // agent reports at that moment.
            return serviceAnnouncement("jmx")
                    .addProperty("jmx", hetuJmxAgent.getUrl().toString())
                    .build();
        }
    }
}

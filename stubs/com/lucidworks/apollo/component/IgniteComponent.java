package com.lucidworks.apollo.component;

import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.NullLogger;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/** Stand-in for the host's Ignite component: one Ignite node on loopback, shared in this JVM. */
public class IgniteComponent {
    private final Ignite ignite;

    public IgniteComponent() {
        System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");
        TcpDiscoveryVmIpFinder finder = new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1"));
        ignite = Ignition.getOrStart(new IgniteConfiguration().setLocalHost("127.0.0.1").setGridLogger(new NullLogger())
                .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder)));
    }

    public Ignite get() { return ignite; }
}

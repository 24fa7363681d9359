// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): told of services found and lost.
package com.apple.dnssd;

public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType,
            String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType,
            String domain);
}

// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): told when a service is registered.
package com.apple.dnssd;

public interface RegisterListener extends BaseListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType,
            String domain);
}

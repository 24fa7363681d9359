// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a running registration.
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}

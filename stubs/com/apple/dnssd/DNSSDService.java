// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a running browse, resolve or
// registration.
package com.apple.dnssd;

/**
 * No stop() here, unlike Apple's DNSSDService.
 */
public interface DNSSDService {
}

// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): told when an operation fails.
package com.apple.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}

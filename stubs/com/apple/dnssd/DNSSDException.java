// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a DNS-SD call that failed.
package com.apple.dnssd;

/**
 * Carries only a message; Apple's DNSSDException also gives an error code.
 */
public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }
}

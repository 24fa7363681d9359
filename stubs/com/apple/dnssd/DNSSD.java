// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, dns_sd.jar), which no registry serves.
// It hands on to jmdns, which does the real mDNS work (browse, resolve, register) in the "local."
// domain, on the loopback interface unless -Dnet.mdns.interface=<address> names another. A
// resolved service's host comes as the address mDNS found, as this system can't resolve ".local."
// names. A browse goes on asking, less and less often, as DNS-SD does, so a device whose
// announcements went astray still turns up.
package com.apple.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

public abstract class DNSSD {
    private static final String DOMAIN = "local.";
    private static final int UNKNOWN = -65537, TIMEOUT = -65568;   // kDNSServiceErr_Unknown, _Timeout
    private static JmDNS jmdns = null;

    private static class Operation implements DNSSDRegistration {
    }

    private static synchronized JmDNS jmdns() throws DNSSDException {
        if (jmdns == null) {
            try {
                jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("net.mdns.interface", "127.0.0.1")));
            } catch (IOException e) {
                throw new DNSSDException(e.toString());
            }
            // The daemon withdraws a program's services when it ends; so does this.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                    }
                }
            });
        }
        return jmdns;
    }

    /** "_http._tcp" or "_http._tcp." in domain null or "local." gives jmdns' "_http._tcp.local.". */
    private static String type(String regType, String domain) {
        return (regType.endsWith(".") ? regType : regType + ".") + (domain == null ? DOMAIN : domain);
    }

    /** jmdns' "_rtsp._tcp.local." gives DNS-SD's regType "_rtsp._tcp.". */
    private static String regType(String type) {
        return type.substring(0, type.length() - DOMAIN.length());
    }

    public static DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException {
        final JmDNS mdns = jmdns();
        final String type = type(regType, null);
        final Operation browser = new Operation();
        // jmdns asks three times when the listener is added, and then only listens.
        Thread thread = new Thread("DNSSD browse " + regType) {
            public void run() {
                for (long wait = 1000; ; wait = Math.min(2 * wait, 3600000)) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ((JmDNSImpl) mdns).startServiceResolver(type);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        mdns.addServiceListener(type, new ServiceListener() {
            public void serviceAdded(ServiceEvent e) {
                // Flags and interface index are always 0 here, where Apple's library reports the
                // real ones.
                listener.serviceFound(browser, 0, 0, e.getName(), regType(e.getType()), DOMAIN);
            }

            public void serviceRemoved(ServiceEvent e) {
                listener.serviceLost(browser, 0, 0, e.getName(), regType(e.getType()), DOMAIN);
            }

            public void serviceResolved(ServiceEvent e) {
            }
        });
        return browser;
    }

    public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, String regType,
            String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS mdns = jmdns();
        final String type = type(regType, domain);
        final Operation resolver = new Operation();
        Thread thread = new Thread("DNSSD resolve " + serviceName) {
            public void run() {
                ServiceInfo info = mdns.getServiceInfo(type, serviceName);
                if (info == null) {
                    listener.operationFailed(resolver, TIMEOUT);
                    return;
                }
                TXTRecord txt = new TXTRecord();
                for (java.util.Enumeration<String> e = info.getPropertyNames(); e.hasMoreElements();) {
                    String key = e.nextElement();
                    txt.set(key, info.getPropertyString(key));
                }
                // This system's resolver can't look up the ".local." host name, so the address
                // mDNS found stands for it.
                Inet4Address[] addresses = info.getInet4Addresses();
                String host = addresses.length > 0 ? addresses[0].getHostAddress() : info.getServer();
                listener.serviceResolved(resolver, 0, ifIndex, info.getQualifiedName(), host, info.getPort(), txt);
            }
        };
        thread.setDaemon(true);
        thread.start();
        return resolver;
    }

    /** The service is published on this machine's own host name; host must be null. */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType,
            String domain, String host, int port, TXTRecord txtRecord, final RegisterListener listener)
            throws DNSSDException {
        final JmDNS mdns = jmdns();
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < txtRecord.size(); i++) {
            properties.put(txtRecord.getKey(i), txtRecord.getValueAsString(i));
        }
        // flags, ifIndex and host are not handed to jmdns, unlike Apple's register, which uses
        // them.
        final ServiceInfo info = ServiceInfo.create(type(regType, domain), serviceName, port, 0, 0, properties);
        final Operation registration = new Operation();
        Thread thread = new Thread("DNSSD register " + serviceName) {
            public void run() {
                try {
                    mdns.registerService(info);
                    listener.serviceRegistered(registration, 0, info.getName(), regType(info.getType()), DOMAIN);
                } catch (IOException e) {
                    listener.operationFailed(registration, UNKNOWN);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return registration;
    }
}

/*
 * Immutable value that holds the proxy host, exclusion list and port exactly as given; nothing is
 * checked.
 */
package com.cisco.jabber.proxies;

/**
 * The device's HTTP proxy: host, port and the hosts that bypass it. Under a PAC script only the
 * bypass list is known; host is then empty and port -1.
 */
public final class ProxyInfo {
    public final String host;
    public final String exclusionList;
    public final int port;

    /** A PAC-configured proxy. */
    public ProxyInfo(String exclusionList) {
        // The empty host and port -1 mark the PAC case, which ProxyUtils treats as having no proxy
        // host.
        this("", exclusionList, -1);
    }

    public ProxyInfo(String host, String exclusionList, int port) {
        this.host = host;
        this.exclusionList = exclusionList;
        this.port = port;
    }
}

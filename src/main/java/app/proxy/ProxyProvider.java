package app.proxy;

import com.cisco.jabber.proxies.ProxyInfo;

import java.net.URI;
import java.util.List;

public interface ProxyProvider {
    /**
     * Return list of proxy strings to use for {@code url}.
     *
     * @param url          target url
     * @param prefixResult prefix proxy addresses as "PROXY <ProxyString>"; direct connections are "DIRECT"
     * @return List of Proxies as strings
     */
    List<String> selectProxies(URI url, boolean prefixResult);

    /**
     * May return null. SystemProxyProvider does so when no proxy is configured or the port is not
     * a number.
     */
    ProxyInfo getProxyInfo();
}

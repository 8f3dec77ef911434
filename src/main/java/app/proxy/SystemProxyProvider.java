/*
 * Reports proxy settings taken from the platform's default ProxySelector and from the standard
 * http.proxy* system properties.
 */
package app.proxy;

import android.text.TextUtils;

import com.cisco.jabber.proxies.ProxyInfo;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SystemProxyProvider implements ProxyProvider {

    private static boolean isPacProxySelector() {
        ProxySelector proxySelector = ProxySelector.getDefault();
        // A PAC-driven selector is recognized only by its exact class name.
        return null != proxySelector
                && proxySelector.getClass().getName().equals("android.net.PacProxySelector");
    }

    @Override
    public List<String> selectProxies(URI uri, boolean includePrefix) {
        ProxySelector selector = ProxySelector.getDefault();
        List<String> results = new ArrayList<>();

        if (null != selector) {
            List<Proxy> proxies = selector.select(uri);
            if (proxies != null && !proxies.isEmpty()) {
                for (Proxy proxy : proxies) {
                    // A Proxy with no address, such as Proxy.NO_PROXY, is reported as "DIRECT".
                    if (null != proxy.address()) {
                        results.add(includePrefix ? "PROXY " + proxy.address().toString() : proxy.address().toString());
                    } else {
                        results.add("DIRECT");
                    }
                }
            }
        }
        return results;
    }

    @Override
    public ProxyInfo getProxyInfo() {
        String host = System.getProperty("http.proxyHost", "");
        String exclusions = System.getProperty("http.nonProxyHosts", "");
        String port = System.getProperty("http.proxyPort", "");

        // For a PAC selector only the exclusion list is passed on; host and port are ignored.
        if (isPacProxySelector()) {
            try {
                return new ProxyInfo(exclusions);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // A manual proxy needs both host and port. A port that is not numeric gives null, as does
        // having no proxy configured.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            try {
                int portInt = Integer.parseInt(port);
                return new ProxyInfo(host, exclusions, portInt);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }


}

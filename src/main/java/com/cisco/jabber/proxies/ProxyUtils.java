/*
 * Reads the system proxy each time setProxyEnv is called and writes it into this process's
 * environment, overwriting earlier values. A proxy change reaches the environment only on the next
 * call.
 */
package com.cisco.jabber.proxies;

import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import com.cisco.jabber.utils.Logger;

import app.proxy.SystemProxyProvider;

/**
 * Passes the device's HTTP proxy to native code through the process environment (http_proxy,
 * https_proxy and no_proxy). Without a host and port the variables are removed.
 */
public final class ProxyUtils {
    private ProxyUtils() {
    }

    public static void setProxyEnv() {
        ProxyInfo info = new SystemProxyProvider().getProxyInfo();
        try {
            // Both variables are set only when there is a host and a positive port: host h with
            // port 8080 gives h:8080. The PAC form, with an empty host and port -1, clears them.
            if (info != null && !TextUtils.isEmpty(info.host) && info.port > 0) {
                String proxy = info.host + ":" + info.port;
                Os.setenv("http_proxy", proxy, true);
                Os.setenv("https_proxy", proxy, true);
            } else {
                Os.unsetenv("http_proxy");
                Os.unsetenv("https_proxy");
            }
            // The exclusion list is known even under a PAC script.
            if (info != null && !TextUtils.isEmpty(info.exclusionList)) {
                // The list is rewritten with commas in place of |, so a|b becomes a,b.
                Os.setenv("no_proxy", info.exclusionList.replace('|', ','), true);
            } else {
                Os.unsetenv("no_proxy");
            }
            // Only whether a host exists is logged, never the host itself.
            Logger.info(Logger.LoggerModule.JABBER, ProxyUtils.class, "setProxyEnv",
                    info == null ? "no proxy" : "proxy host set: " + !TextUtils.isEmpty(info.host));
        } catch (ErrnoException e) {
            // A failing setenv or unsetenv skips the remaining steps, and variables already
            // changed keep their new values.
            Logger.error(Logger.LoggerModule.JABBER, ProxyUtils.class, "setProxyEnv", e.toString());
        }
    }
}

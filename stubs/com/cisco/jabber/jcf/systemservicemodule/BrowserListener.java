// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Receives the result of each page the single sign-on browser loads. It keeps the last one.
 */
public class BrowserListener {
    private NavigationResult lastResult;
    private String lastUrl;

    public BrowserListener() {
    }

    public synchronized void OnNavigationCompleted(NavigationResult result, String url, String html) {
        lastResult = result;
        lastUrl = url;
    }

    public synchronized NavigationResult getLastResult() {
        return lastResult;
    }

    public synchronized String getLastUrl() {
        return lastUrl;
    }
}

package com.cisco.jabber.app.browserplugin;

/**
 * Posted when the list of browser plugin tabs has changed.
 */
public final class BrowserPluginRefreshEvent {
}

/*
 * Carries the URL of one changed browser plugin tab as an immutable event object, so subscribers
 * can match it to the tab they show.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * Posted when one browser plugin tab (found by its URL) has changed, e.g. its icon was saved.
 */
public final class BrowserPluginItemChangedEvent {
    private final String url;

    public BrowserPluginItemChangedEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

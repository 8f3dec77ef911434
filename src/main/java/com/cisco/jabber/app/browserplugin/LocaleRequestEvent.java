package com.cisco.jabber.app.browserplugin;

/**
 * Posted when a browser plugin page asks for the user's locale.
 */
public final class LocaleRequestEvent {
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemmonitorservicemodule;

/**
 * Whether the app is in front, going to the background, woken in the background or suspended.
 */
public enum AppStatus {
    LeavingBackground, EnteringBackground, WakeUpInBackground, BeingSuspended;
}

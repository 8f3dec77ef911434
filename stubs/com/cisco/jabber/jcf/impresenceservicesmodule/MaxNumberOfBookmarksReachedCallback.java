// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Told when joining a room would pass the number of bookmarks the server allows.
 */
public class MaxNumberOfBookmarksReachedCallback {
    public void OnMaxNumberOfBookmarksReached(String roomUri) {
    }
}

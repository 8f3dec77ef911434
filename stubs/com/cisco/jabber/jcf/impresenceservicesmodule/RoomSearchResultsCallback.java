// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Receives the rooms a room search found; hasMore is true while more remain, isPreview for a first short batch.
 */
public class RoomSearchResultsCallback {
    public void OnRoomSearchResultsReturned(RoomSearchResultVector results, boolean hasMore, boolean isPreview) {
    }
}

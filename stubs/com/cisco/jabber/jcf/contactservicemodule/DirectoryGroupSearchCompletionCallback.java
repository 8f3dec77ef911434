// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Receives the results of ContactService.SearchForDirectoryGroup.
 */
public class DirectoryGroupSearchCompletionCallback {
    public void OnDirectoryGroupSearchResultsAdded(DirectoryGroupInfoVector results) {
    }
}

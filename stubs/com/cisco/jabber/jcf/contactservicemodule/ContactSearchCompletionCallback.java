// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Receives the results of ContactService.Search and SearchMore; isWithinSearchLimit is true while more results remain.
 */
public class ContactSearchCompletionCallback {
    public void OnContactSearchResultsAdded(ContactServicePredictiveSearchType searchType, ContactVector contacts,
                                            boolean isFinishedSearching, boolean isWithinSearchLimit,
                                            boolean ssoSessionReestablishmentRequired) {
    }
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Outcome of one page load in the single sign-on browser.
 */
public enum NavigationResult {
    Success, FailedWithCertError, FailedWith4xx, FailedWith5xx, UnknownError;
}

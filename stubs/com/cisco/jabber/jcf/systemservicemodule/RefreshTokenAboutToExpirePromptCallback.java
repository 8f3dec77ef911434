// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Asked to tell the user that the refresh token is about to expire.
 */
public class RefreshTokenAboutToExpirePromptCallback {
    public RefreshTokenAboutToExpirePromptCallback() {
    }

    public void OnRefreshTokenAboutToExpirePromptRequired() {
    }
}

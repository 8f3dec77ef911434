// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Which authenticator a single sign-on browser page belongs to.
 */
public enum SystemServiceAuthenticatorIds {
    EcmMsAuthenticator;
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicefactory;

/**
 * Told when a contact's avatar has been changed into the form the client shows.
 */
public class AndroidContactAvatorManagerCallback {
    public AndroidContactAvatorManagerCallback() {
    }

    public void onContactAvatorTransform(String uri) {
    }
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Observer of one contact (Contact.addObserver); the app overrides the events it wants.
 */
public class ContactObserver {
    public void OnInfoChanged() {
    }

    public void OnDisplayNameChanged() {
    }

    public void OnSparkJidChanged() {
    }

    public void OnDisplayNameFromDirectoryChanged() {
    }
}

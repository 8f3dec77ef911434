// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

/**
 * Told when a message matching a filter arrives while the filter is not shown.
 */
public class HiddenFilterChatReceivedCallback {
    public void OnHiddenFilterReceived(PersistentChatFilter filter, Contact sender, String roomUri) {
    }
}

/*
 * Declares a single callback that receives a SavedImage event.
 */
package com.cisco.jabber.service.contact;

public interface ContactEventListener {
    void onEvent(SavedImage event);
}

/*
 * Implemented by objects that can hand out the Contact they represent.
 */
package com.cisco.jabber.contact;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

public interface ContactProvider {
    Contact getContact();
}

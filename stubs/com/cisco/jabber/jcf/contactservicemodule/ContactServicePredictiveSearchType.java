// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

public enum ContactServicePredictiveSearchType {
    CONTACT,
    CONTACT_AND_ROBOT,
    CICONTACT_AND_ROBOT;
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

public enum PhoneNumberType {
    Unknown,
    Business,
    Mobile,
    Home,
    Other;
}

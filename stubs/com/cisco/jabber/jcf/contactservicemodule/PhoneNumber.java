// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * One phone number (or SIP URI) of a contact.
 */
public class PhoneNumber {
    private PhoneNumberType type;
    private String number;
    private final boolean sipUri;
    private final boolean custom;

    public PhoneNumber(PhoneNumberType type, String number, boolean sipUri, boolean custom) {
        this.type = type;
        this.number = number == null ? "" : number;
        this.sipUri = sipUri;
        this.custom = custom;
    }

    public PhoneNumberType getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public boolean IsSipUri() {
        return sipUri;
    }

    public String getSipUri() {
        return sipUri ? number : "";
    }

    public boolean IsCustom() {
        return custom;
    }

    void set(PhoneNumberType type, String number) {
        this.type = type;
        this.number = number == null ? "" : number;
    }
}

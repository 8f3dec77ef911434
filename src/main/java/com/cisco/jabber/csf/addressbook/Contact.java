/*
 * Holds one address book person as plain mutable fields. Names start as empty strings and both
 * lists start empty, so an unfilled contact gives readers no null. ContactDetailsBuilder fills the
 * fields and lists directly, and the getters return the live lists themselves, not copies.
 */
package com.cisco.jabber.csf.addressbook;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * A person of the device address book as the predictive search hands it to the framework: names,
 * company, mail addresses and phone numbers. Kept whole because the framework reads its fields.
 */
@Keep
public class Contact {
    public final String contactId;
    public String displayName = "";
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    public String companyName = "";
    public String title = "";
    public final List<String> emailAddresses = new ArrayList<>();
    public final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    /**
     * One number of the contact with its address book type (ContactsContract.CommonDataKinds.Phone.TYPE_*).
     */
    @Keep
    public static class PhoneNumber {
        public final int type;
        public final String number;

        public PhoneNumber(int type, String number) {
            this.type = type;
            this.number = number;
        }
    }

    public Contact(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * True when there is no number or every number is null or blank; for numbers [" ", "555"] it
     * returns false at the second entry.
     */
    public boolean isPhoneNumberEmpty() {
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if (phoneNumber.number != null && !phoneNumber.number.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}

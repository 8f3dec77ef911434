/*
 * Builds a Contact for one id, first from LocalContactList and otherwise by querying the contacts
 * Data table through MAMContentResolverManagement for every row of that contact. Each row's MIME
 * type decides which fields it fills. The finished contact is stored back in LocalContactList, so
 * later calls for the same id return that same object.
 */
package com.cisco.jabber.csf.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

/**
 * Reads one address book contact (name, company, mail addresses, phone numbers) from the data
 * rows of its id.
 */
public class ContactDetailsBuilder {
    private final Context context;
    private final String contactId;

    public ContactDetailsBuilder(Context context, String contactId) {
        this.context = context;
        this.contactId = contactId;
    }

    /**
     * Returns "" both for a column missing from the cursor and for a null value, so the result can
     * go straight into the contact's never-null string fields.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    /**
     * The contact of this id; one without data rows comes back with empty fields.
     */
    public Contact getContactObject() {
        Contact known = LocalContactList.get(contactId);
        if (known != null) {
            return known;
        }
        Contact contact = new Contact(contactId);
        // DATA1 to DATA5 are the generic columns behind the name, number, address and organization
        // constants read below, so one projection serves every MIME type.
        String[] projection = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5};
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), Data.CONTENT_URI, projection,
                Data.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mimeType = text(cursor, Data.MIMETYPE);
                    // A later row of the same type overwrites the names, company and title set by
                    // an earlier one, while phone and mail rows are appended.
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.displayName = text(cursor, StructuredName.DISPLAY_NAME);
                        contact.firstName = text(cursor, StructuredName.GIVEN_NAME);
                        contact.lastName = text(cursor, StructuredName.FAMILY_NAME);
                        contact.middleName = text(cursor, StructuredName.MIDDLE_NAME);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String number = text(cursor, Phone.NUMBER);
                        int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                        contact.phoneNumbers.add(new Contact.PhoneNumber(type, number));
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.emailAddresses.add(text(cursor, Email.ADDRESS));
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        contact.companyName = text(cursor, Organization.COMPANY);
                        contact.title = text(cursor, Organization.TITLE);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Runs even when the query returned null or no rows, so an empty contact is cached and
        // returned for this id until LocalContactList is cleared.
        LocalContactList.put(contact);
        return contact;
    }
}

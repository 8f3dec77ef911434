/*
 * Holds one contact's number and the label of its type for a row of the dial screen's search
 * results. Setters let a row built with the no-argument constructor be filled in afterwards.
 */
package keypad;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import app.search.ui.RowItem;

/**
 * A contact row of the dial screen's search: one number of a contact, with the label of the
 * number's type.
 */
public class GroupHolder implements RowItem {
    private Contact contact;
    private String number;
    private String numberType;

    public GroupHolder() {
    }

    public GroupHolder(String number, String numberType, Contact contact) {
        this.number = number;
        this.numberType = numberType;
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    /**
     * Every instance returns the same value, 2, whatever its contact or number.
     */
    @Override
    public int getType() {
        return 2;
    }
}

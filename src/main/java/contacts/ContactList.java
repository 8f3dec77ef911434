/*
 * An observable contact list in which two contacts count as the same when their URIs match.
 */
package contacts;

import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

public class ContactList extends ObservableList<Contact> {
  public ContactList() {
    super(new EqualityComparator<Contact>() {
      @Override
      public boolean compare(Contact contact, Contact contact1) {
        // TextUtils.equals treats two null URIs as equal.
        return TextUtils.equals(contact.getUri(), contact1.getUri());
      }
    });
  }
}

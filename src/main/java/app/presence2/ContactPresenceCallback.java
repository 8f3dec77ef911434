/*
 * Callback interface receiving a contact whose presence has changed.
 */
package app.presence2;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

public interface ContactPresenceCallback
{
	void onContactPresenceChanged(Contact contact);
}

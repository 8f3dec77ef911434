/*
 * Holds a flat snapshot of one contact that the sync tasks pass to NativeContacts. It is built
 * either from a Contact, copying the profile fields, phone numbers by type, a numeric presence
 * code and the cached photo path, or from just an id, uri and timestamp. Setters then adjust
 * selection, presence, timestamp and avatar. Identity for equals and hashCode rests on the uri
 * alone, so instances used as set or map keys collapse by uri.
 */
package contact.sync;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.contact.profile.ContactPhones;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

import java.util.HashMap;

public class ContactInfo {
    private String contactId;
    private String uri;
    private String displayName;
    private String firstName;
    private String middleName;
    private String lastName;
    private String logonName;
    private String title;
    private String jid;
    private String email;
    private String mobilePhone;
    private String sipAddress;
    private String company;
    private String workPhone;
    private String homePhone;
    private String streetAddress;
    private String location;
    private String region;
    private String country;
    private String postalCode;
    private int presenceState;
    private long timestamp;
    private String avatarUri;
    private boolean selected;

    /**
     * Every field other than contactId, uri and timestamp keeps its Java default: null strings,
     * presence 0 and not selected. The Contact constructor instead turns missing values into empty
     * strings.
     */
    public ContactInfo(String contactId, String uri, long ts) {
        this.contactId = contactId;
        this.uri = uri;
        timestamp = ts;
    }

    /**
     * Each string field goes through emptyIfNull, so getters on an instance built here never
     * return null. Phone numbers come from one lookup that groups them by Phone.Type; a type with
     * no number yields null from the map and so an empty string. The photo path is looked up from
     * the contact's uri through the service manager's photo manager.
     */
    public ContactInfo(Contact contact) {
        HashMap<Phone.Type, String> phones = ContactPhones.getNumbersByType(contact);
        int status = toPresenceCode(contact.getPresence().getState());
        String thumbnail = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().getPhotoPath(contact.getUri());

        contactId = emptyIfNull(com.cisco.jabber.contact.ContactUtils.getContactKey(contact));
        uri = emptyIfNull(contact.getUri());
        displayName = emptyIfNull(contact.getDisplayName());
        firstName = emptyIfNull(contact.getFirstName());
        middleName = emptyIfNull(contact.getMiddleName());
        lastName = emptyIfNull(contact.getLastName());
        logonName = emptyIfNull(contact.getUserLogonName());
        title = emptyIfNull(contact.getTitle());
        // jid comes from the same getUri call as uri, so the two always match on instances built
        // from a Contact.
        jid = emptyIfNull(contact.getUri());
        homePhone = emptyIfNull(phones.get(Phone.Type.HOME));
        workPhone = emptyIfNull(phones.get(Phone.Type.WORK));
        mobilePhone = emptyIfNull(phones.get(Phone.Type.MOBILE));
        company = emptyIfNull(contact.getCompanyName());
        streetAddress = emptyIfNull(contact.getStreetAddress());
        location = emptyIfNull(contact.getLocation());
        email = emptyIfNull(contact.getEmailAddress());
        presenceState = status;
        avatarUri = emptyIfNull(thumbnail);
        country = emptyIfNull(contact.getCountry());
        postalCode = emptyIfNull(contact.getPostalCode());
        region = emptyIfNull(contact.getState());
        // The SIP address is taken from the phone map's SIP_URI entry, not from a separate contact
        // field.
        sipAddress = emptyIfNull(phones.get(Phone.Type.SIP_URI));
    }

    private String emptyIfNull(String data) {
        return data == null ? "" : data;
    }

    static public ContactInfo fromContact(Contact contact) {
        return new ContactInfo(contact);
    }

    /**
     * Maps the state to a fixed integer: Available gives 5, DoNotDisturb 4, Away and Busy both 2.
     * Any other state, including null, gives 0.
     */
    private int toPresenceCode(PresenceState state) {
        int presence;
        if (state == PresenceState.Available)
            presence = 5;
        else if (state == PresenceState.Away)
            presence = 2;
        else if (state == PresenceState.DoNotDisturb)
            presence = 4;
        else if (state == PresenceState.Busy)
            presence = 2;
        else
            presence = 0;

        return presence;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPresenceState(int presenceState) {
        this.presenceState = presenceState;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getSipAddress() {
        return this.sipAddress;
    }

    public String getLocation() {
        return location;
    }

    public String getCompany() {
        return this.company;
    }

    public String getCountry() {
        return this.country;
    }

    /**
     * Returns the text before the first "@" when JabberUtils.hasDomain accepts the name: "a@b"
     * gives "a". Otherwise the name is returned unchanged.
     */
    public String getDisplayNameWithoutDomain() {
        // The test here is JabberUtils.hasEmailDomainPart. When it passes, split keeps only the
        // first piece, so "a@b@c" also gives "a".
        if (JabberUtils.hasEmailDomainPart(this.displayName)) {
            return this.displayName.split("@")[0];
        }

        return this.displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their uri values are equal, with two null uris counting as
        // equal; names, phones, presence and timestamp are ignored. Comparing getClass rather than
        // using instanceof means a subclass instance never equals a plain ContactInfo.
        if (this == obj)
            return true;

        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ContactInfo other = (ContactInfo) obj;
        if (uri == null) {
            if (other.uri != null)
                return false;
        } else if (!uri.equals(other.uri))
            return false;

        return true;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getHomePhone() {
        return this.homePhone;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getMobilePhone() {
        return this.mobilePhone;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public int getPresenceState() {
        return presenceState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUri() {
        return uri;
    }

    public String getRegion() {
        return region;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getJid() {
        return jid;
    }

    public String getTitle() {
        return title;
    }

    public String getContactId() {
        return contactId;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int hashCode() {
        // Uses only uri, which keeps it consistent with equals. A null uri hashes to 31 (31 * 1 +
        // 0); any other uri hashes to 31 plus its String hash.
        int result = 1;
        result = 31 * result + (uri == null ? 0 : uri.hashCode());
        return result;
    }
}

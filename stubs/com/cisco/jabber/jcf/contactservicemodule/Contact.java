// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import com.cisco.jabber.jcf.impresenceservicesmodule.Presence;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A person the client knows: one of the contact list, a directory entry, a phone number or an e-mail address
 * that the app asked for. Made only by ContactService; the fields a directory holds come from
 * ContactServerSide.DirectoryEntry.
 */
public class Contact {
    private final ContactService service;
    private final String uniqueId = UUID.randomUUID().toString();
    private String uri;
    private String uuid;
    private String guid;
    private String directoryDisplayName = "";
    private String firstName = "";
    private String middleName = "";
    private String lastName = "";
    private String country = "";
    private String userLogonName = "";
    private String peopleInsightsProfileUrl = "";
    private String sparkJid = "";
    private String externalDomain = "";
    private boolean bot;
    private boolean custom;
    private boolean addressBook;
    private boolean directory;
    private boolean blocked;
    private SparkContactType sparkContactType = SparkContactType.UNKNOWN;
    private final Map<ContactPropertyType, String> properties = new EnumMap<>(ContactPropertyType.class);
    private PhoneNumberVector phoneNumbers = new PhoneNumberVector();
    private final Presence presence = new Presence();
    private final List<ContactObserver> observers = new ArrayList<>();
    private final List<ContactPhotoCallback> photoCallbacks = new ArrayList<>();
    private Photo localPhoto;

    /** Values as they were at StartChanges; null while no change set is open. */
    private Map<ContactPropertyType, String> savedProperties;
    private List<PhoneNumber> savedNumbers;
    private List<String[]> savedNumberValues;

    Contact(ContactService service, String uri) {
        this.service = service;
        this.uri = uri == null ? "" : uri;
        this.uuid = UUID.randomUUID().toString();
        this.guid = UUID.randomUUID().toString();
        for (ContactPropertyType type : ContactPropertyType.values()) {
            properties.put(type, "");
        }
    }

    /** Copies what the directory holds about this contact. */
    void applyDirectoryEntry(ContactServerSide.DirectoryEntry entry) {
        directory = true;
        if (!entry.uri.isEmpty()) {
            uri = entry.uri;
        }
        if (!entry.uuid.isEmpty()) {
            uuid = entry.uuid;
        }
        directoryDisplayName = entry.displayName;
        properties.put(ContactPropertyType.DisplayName, entry.displayName);
        properties.put(ContactPropertyType.EmailAddress, entry.emailAddress);
        properties.put(ContactPropertyType.Title, entry.title);
        properties.put(ContactPropertyType.CompanyName, entry.companyName);
        properties.put(ContactPropertyType.StreetAddress, entry.streetAddress);
        properties.put(ContactPropertyType.Location, entry.location);
        properties.put(ContactPropertyType.State, entry.state);
        properties.put(ContactPropertyType.PostalCode, entry.postalCode);
        firstName = entry.firstName;
        middleName = entry.middleName;
        lastName = entry.lastName;
        country = entry.country;
        userLogonName = entry.userLogonName;
        peopleInsightsProfileUrl = entry.peopleInsightsProfileUrl;
        sparkJid = entry.sparkJid;
        externalDomain = entry.externalDomain;
        bot = entry.bot;
        custom = entry.custom;
        addressBook = entry.addressBook;
        sparkContactType = entry.xmppUser ? SparkContactType.XMPP_USER : SparkContactType.UNKNOWN;
        PhoneNumberVector numbers = new PhoneNumberVector();
        for (Map.Entry<PhoneNumberType, String> number : entry.phoneNumbers.entrySet()) {
            numbers.add(new PhoneNumber(number.getKey(), number.getValue(), false, entry.custom));
        }
        if (!entry.sipUri.isEmpty()) {
            numbers.add(new PhoneNumber(PhoneNumberType.Other, entry.sipUri, true, false));
        }
        phoneNumbers = numbers;
    }

    void setDisplayNameQuietly(String name) {
        properties.put(ContactPropertyType.DisplayName, name == null ? "" : name);
    }

    void setEmailQuietly(String email) {
        properties.put(ContactPropertyType.EmailAddress, email == null ? "" : email);
    }

    void addPhoneNumberQuietly(PhoneNumberType type, String number) {
        phoneNumbers.add(new PhoneNumber(type, number, false, false));
    }

    void setBlockedQuietly(boolean blocked) {
        this.blocked = blocked;
    }

    void setLocalPhoto(Photo photo) {
        localPhoto = photo;
    }

    // ---- observers ----

    public void addObserver(ContactObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ContactObserver observer) {
        observers.remove(observer);
    }

    void notifyInfoChanged(boolean displayNameChanged) {
        for (ContactObserver observer : new ArrayList<>(observers)) {
            if (displayNameChanged) {
                observer.OnDisplayNameChanged();
            }
            observer.OnInfoChanged();
        }
    }

    // ---- identity ----

    public String getUri() {
        return uri;
    }

    public String getUUID() {
        return uuid;
    }

    public String getGuid() {
        return guid;
    }

    public String GetUniqueContactId() {
        return uniqueId;
    }

    public String getSparkJid() {
        return sparkJid;
    }

    public SparkContactType getSparkContactType() {
        return sparkContactType;
    }

    public ContactType getContactType() {
        return directory ? ContactType.Enterprise : ContactType.Unknown;
    }

    public String getExternalDomain() {
        return externalDomain;
    }

    public boolean IsExternal() {
        return !externalDomain.isEmpty();
    }

    public boolean getIsBot() {
        return bot;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public boolean IsCustomContact() {
        return custom;
    }

    public boolean IsAddressBookContact() {
        return addressBook;
    }

    public boolean IsDirectoryContact() {
        return directory;
    }

    public boolean IsInContactList() {
        return service.isInContactList(this);
    }

    public boolean IsRecentContact() {
        return service.isRecentContact(this);
    }

    public void SetAsRecentContact() {
        service.markRecent(this);
    }

    // ---- profile ----

    public String getDisplayName() {
        return properties.get(ContactPropertyType.DisplayName);
    }

    public String getDisplayNameFromDirectory() {
        return directoryDisplayName;
    }

    public String getContactInitials() {
        return service.GetContactInitials(getDisplayName());
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return properties.get(ContactPropertyType.EmailAddress);
    }

    public String getTitle() {
        return properties.get(ContactPropertyType.Title);
    }

    public String getCompanyName() {
        return properties.get(ContactPropertyType.CompanyName);
    }

    public String getStreetAddress() {
        return properties.get(ContactPropertyType.StreetAddress);
    }

    public String getLocation() {
        return properties.get(ContactPropertyType.Location);
    }

    public String getState() {
        return properties.get(ContactPropertyType.State);
    }

    public String getPostalCode() {
        return properties.get(ContactPropertyType.PostalCode);
    }

    public String getCountry() {
        return country;
    }

    public String getUserLogonName() {
        return userLogonName;
    }

    public String getPeopleInsightsProfileURL() {
        return peopleInsightsProfileUrl;
    }

    /** Street, city, state, postal code and country, the empty ones left out. */
    public String getFullAddress() {
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{getStreetAddress(), getLocation(), getState(), getPostalCode(), country}) {
            if (part != null && !part.isEmpty()) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }

    public PhoneNumberVector getPhoneNumbers() {
        return phoneNumbers;
    }

    /** The first business, then mobile, then any number that is not a SIP URI; "" when there is none. */
    public String getPreferredPhoneNumber() {
        for (PhoneNumberType type : new PhoneNumberType[]{PhoneNumberType.Business, PhoneNumberType.Mobile, null}) {
            for (int i = 0; i < phoneNumbers.size(); i++) {
                PhoneNumber number = phoneNumbers.get(i);
                if (!number.IsSipUri() && !number.getNumber().isEmpty() && (type == null || number.getType() == type)) {
                    return number.getNumber();
                }
            }
        }
        return "";
    }

    public Presence getPresence() {
        return presence;
    }

    // ---- editing ----

    /** The directory holds the fields of a directory contact; the others are kept on this client and may be edited. */
    public boolean IsPropertyEditable(ContactPropertyType type) {
        return !directory || custom;
    }

    public void StartChanges() {
        savedProperties = new EnumMap<>(properties);
        savedNumbers = new ArrayList<>();
        savedNumberValues = new ArrayList<>();
        for (int i = 0; i < phoneNumbers.size(); i++) {
            PhoneNumber number = phoneNumbers.get(i);
            savedNumbers.add(number);
            savedNumberValues.add(new String[]{number.getType().name(), number.getNumber()});
        }
    }

    public void CommitChanges() {
        if (savedProperties == null) {
            return;
        }
        boolean nameChanged = !savedProperties.get(ContactPropertyType.DisplayName).equals(getDisplayName());
        boolean changed = !savedProperties.equals(properties) || numbersChanged();
        savedProperties = null;
        savedNumbers = null;
        savedNumberValues = null;
        if (changed) {
            notifyInfoChanged(nameChanged);
        }
    }

    public void RollbackChanges() {
        if (savedProperties == null) {
            return;
        }
        properties.clear();
        properties.putAll(savedProperties);
        PhoneNumberVector numbers = new PhoneNumberVector();
        for (int i = 0; i < savedNumbers.size(); i++) {
            PhoneNumber number = savedNumbers.get(i);
            String[] values = savedNumberValues.get(i);
            number.set(PhoneNumberType.valueOf(values[0]), values[1]);
            numbers.add(number);
        }
        phoneNumbers = numbers;
        savedProperties = null;
        savedNumbers = null;
        savedNumberValues = null;
    }

    private boolean numbersChanged() {
        if (savedNumbers.size() != phoneNumbers.size()) {
            return true;
        }
        for (int i = 0; i < savedNumbers.size(); i++) {
            PhoneNumber number = phoneNumbers.get(i);
            String[] values = savedNumberValues.get(i);
            if (number != savedNumbers.get(i) || !number.getType().name().equals(values[0])
                    || !number.getNumber().equals(values[1])) {
                return true;
            }
        }
        return false;
    }

    /** Inside StartChanges/CommitChanges the change waits for the commit; otherwise observers hear it at once. */
    private void setProperty(ContactPropertyType type, String value) {
        String old = properties.get(type);
        String now = value == null ? "" : value;
        properties.put(type, now);
        if (savedProperties == null && !old.equals(now)) {
            notifyInfoChanged(type == ContactPropertyType.DisplayName);
        }
    }

    public void setDisplayName(String value) {
        setProperty(ContactPropertyType.DisplayName, value);
    }

    public void setEmailAddress(String value) {
        setProperty(ContactPropertyType.EmailAddress, value);
    }

    public void setTitle(String value) {
        setProperty(ContactPropertyType.Title, value);
    }

    public void setCompanyName(String value) {
        setProperty(ContactPropertyType.CompanyName, value);
    }

    public void setStreetAddress(String value) {
        setProperty(ContactPropertyType.StreetAddress, value);
    }

    public void setLocation(String value) {
        setProperty(ContactPropertyType.Location, value);
    }

    public void setState(String value) {
        setProperty(ContactPropertyType.State, value);
    }

    public void setPostalCode(String value) {
        setProperty(ContactPropertyType.PostalCode, value);
    }

    /** Changes the given number of this contact, or adds it when the contact does not hold it. */
    public void UpdatePhoneNumber(PhoneNumber phoneNumber, PhoneNumberType type, String number) {
        boolean found = false;
        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (phoneNumbers.get(i) == phoneNumber) {
                found = true;
                break;
            }
        }
        if (found) {
            phoneNumber.set(type, number);
        } else {
            phoneNumbers.add(new PhoneNumber(type, number, false, custom));
        }
        if (savedProperties == null) {
            notifyInfoChanged(false);
        }
    }

    /** Reads the directory entry again; observers hear of it when there is one. */
    public void RefreshFullProfile(boolean force) {
        ContactServerSide.DirectoryEntry entry = ContactServerSide.findDirectoryEntry(uri);
        if (entry != null) {
            String oldName = getDisplayName();
            String oldJid = sparkJid;
            String oldDirectoryName = directoryDisplayName;
            applyDirectoryEntry(entry);
            if (!oldJid.equals(sparkJid)) {
                for (ContactObserver observer : new ArrayList<>(observers)) {
                    observer.OnSparkJidChanged();
                }
            }
            if (!oldDirectoryName.equals(directoryDisplayName)) {
                for (ContactObserver observer : new ArrayList<>(observers)) {
                    observer.OnDisplayNameFromDirectoryChanged();
                }
            }
            notifyInfoChanged(!oldName.equals(getDisplayName()));
        }
    }

    // ---- subscription requests ----

    public void AllowSubscriptionRequest() {
        SFHelper.getPresenceService().answerSubscriptionRequest(this, true);
    }

    public void DenySubscriptionRequest() {
        SFHelper.getPresenceService().answerSubscriptionRequest(this, false);
    }

    // ---- photos ----

    public void RegisterContactPhotoCallback(ContactPhotoCallback callback) {
        if (callback != null && !photoCallbacks.contains(callback)) {
            photoCallbacks.add(callback);
        }
    }

    public void UnregisterContactPhotoCallback(ContactPhotoCallback callback) {
        photoCallbacks.remove(callback);
    }

    /** Hands the photo this contact has (set on this client, or held by the server) to the photo callbacks. */
    public void RetrievePhoto(String photoType) {
        Photo photo = localPhoto != null ? localPhoto : ContactServerSide.findPhoto(this);
        if (photo == null) {
            return;
        }
        for (ContactPhotoCallback callback : new ArrayList<>(photoCallbacks)) {
            callback.OnContactPhotoRetrieved(this, photo);
        }
    }

    public void RefreshAllPhotos() {
        RetrievePhoto("avator");
    }

    void notifyPhotoExpired() {
        for (ContactPhotoCallback callback : new ArrayList<>(photoCallbacks)) {
            callback.OnContactPhotoExpired(this);
        }
    }
}

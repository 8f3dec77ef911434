/*
 * Static helpers around Contact objects, most of which reach the contact and buddy-list delegates
 * through JcfServiceManager. They classify contacts (address-book, phone-only, callable, XMPP,
 * hidden), apply the contact-list chat policy and blocking, find contacts by URI or key, and
 * filter or search contact lists, matching list entries by URI. Profile launches and the profile
 * bundle first cache the contact in the contact delegate under getContactKey's key, and that key
 * travels as the "contact_2_profile" value. Calling a contact reads its profile phones and either
 * dials directly or opens a chooser built on PhoneNumberAdapter.
 */
package com.cisco.jabber.contact;

import com.cisco.jabber.utils.PolicyUtils;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.profile.ProfileActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.contactservicemodule.SparkContactType;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.service.contact.delegate.GroupInfo;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ChatUtils;

import app.startup.ToastHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * Looks the URI up in the buddy list and compares each of its group names exactly, case
     * included, with group. An empty URI or a contact not in the buddy list gives false.
     */
    public static boolean isInGroup(final String group, String objectUri) {
        if (TextUtils.isEmpty(objectUri)) {
            return false;
        }

        BuddyListContactDelegate delegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        ContactHolder holder = delegate.findContactHolder(objectUri);
        if (holder != null) {
            List<GroupInfo> groups = delegate.getGroups(holder);
            if (!JabberUtils.isListEmpty(groups)) {
                for (GroupInfo gi : groups) {
                    if (TextUtils.equals(gi.group.getName(), group)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calling is preferred whenever the softphone is disabled. Otherwise it is preferred only when
     * not in desk phone mode and the default list action is "call" in any letter case.
     */
    public static boolean isCallPreferred() {
        String method = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getDefaultContactListAction();
        boolean audioOnly = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isDeskPhoneMode();
        return !JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isSoftphoneEnabled() || (!audioOnly && "call".equalsIgnoreCase(method));
    }

    private static boolean isEnterpriseOrDirectory(Contact contact) {
        return contact != null && (contact.getContactType() == ContactType.Enterprise || contact.IsDirectoryContact());
    }

    public static boolean isInAllowedList(String address) {
        List<String> allowedServerList = ContactUtils.getNameList();
        for (String uri : allowedServerList) {
            if (uri.equalsIgnoreCase(address)) return true;
        }
        return false;
    }

    /**
     * Under a policy that limits chats to the contact list, chatting with anyone outside it is
     * restricted.
     */
    public static boolean isChatRestricted(Contact contact) {
        // A null contact counts as restricted whenever the policy is on; with the policy off,
        // nothing is restricted.
        return PolicyUtils.isContactListRestricted() && (contact == null || !isInAllowedList(contact.getUri()));
    }

    /** The user has blocked the contact. */
    public static boolean isChatBlocked(Contact contact) {
        return contact != null && contact.getBlocked();
    }

    public static boolean isAddressBookOnly(Contact contact) {
        return (contact != null && contact.IsAddressBookContact() && !contact.IsCustomContact() && !contact.IsDirectoryContact());
    }

    /**
     * Phone-only means the contact has at least one phone number and is not from the address book,
     * the enterprise directory or a custom entry.
     */
    public static boolean isPhoneOnlyContact(Contact contact) {
        if (contact == null) return false;
        PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();
        return phoneNumbers != null && !phoneNumbers.isEmpty() && !contact.IsAddressBookContact() && !isEnterpriseOrDirectory(contact) && !contact.IsCustomContact();
    }

	public static boolean isRecentContact(Contact contact) {
		return (contact != null && contact.IsRecentContact());
	}

	public static boolean matchesJidOrName(String uriOrName, Contact contact) {
        return isXmppUser(contact) && (TextUtils.equals(uriOrName, contact.getSparkJid()) || TextUtils.equals(uriOrName, contact.getDisplayName()));
    }

    /**
     * A contact is without chat when it is non-null and not hidden, and one of these holds: it has
     * no URI, it has no usable address, or it is callable.
     */
    public static boolean isContactWithoutChat(Contact contact) {
        // isHidden is tested last, so the client user's own entry never counts, whatever its
        // address.
        if (contact != null && (TextUtils.isEmpty(contact.getUri()) || !hasValidAddress(contact) || isCallable(contact)) && !isHidden(contact))
            return true;
        else
            return false;
    }

    public static boolean hasValidAddress(Contact contact) {
        if (contact == null) return false;
        String uri = contact.getUri();
        if (TextUtils.isEmpty(uri)) return false;
        if (ChatUtils.isTeamsMode()) return true;
        int index = uri.lastIndexOf("@");
        return index >= 0 && index != uri.length() - 1 && 2 <= uri.split("@").length;
    }

    public static boolean isXmppUser(Contact contact) {
        return contact != null && contact.getSparkContactType() == SparkContactType.XMPP_USER;
    }

    /**
     * Removes only the first element with the same URI. Breaking out right after remove keeps the
     * for-each iterator from stepping over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public static void removeContact(List<Contact> contacts, Contact contact) {
        if (contacts != null && contacts.size() > 0) {
            for (Contact oneContact: contacts) {
                if (TextUtils.equals(oneContact.getUri(), contact.getUri())) {
                    contacts.remove(oneContact);
                    break;
                }
            }
        }
    }

    /**
     * Each removed contact is matched by URI through removeContact, so a URI present twice in
     * contacts loses one entry per matching removed contact.
     */
    public static void removeContacts(List<Contact> contacts, List<Contact> removedContacts) {
        if (removedContacts != null && removedContacts.size() > 0) {
            for (Contact removedContact : removedContacts) {
                removeContact(contacts, removedContact);
            }
        }
    }

    /**
     * A profile with one phone is dialled at once, and a P2P entry calls the contact itself
     * instead of a number. Several phones open a chooser whose click index maps straight into the
     * same list; no phones shows a toast.
     */
    private static void dialProfilePhone(final Context context, final ProfileDelegate profile) {
        final List<Phone> phones = profile.getPhoneNumbers(true);
        if (phones != null && !phones.isEmpty()) {
            if (phones.size() == 1) {
                if (phones.get(0).type == Phone.Type.P2P) {
                    CallLauncher.callContact(profile.getContact());
                } else {
                    CallLauncher.callNumber(context, phones.get(0).number);
                }
            } else {
                showPhoneChooser(context, phones, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Phone p = phones.get(which);
                        if (p.type == Phone.Type.P2P) {
                            CallLauncher.callContact(profile.getContact());
                        } else {
                            CallLauncher.callNumber(context, p.number);
                        }
                    }
                });
            }
        } else
            ToastHelper.makeToastFromResource(context, R.string.contact_list_no_phone_hint, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog also closes on a touch outside it, and the listener receives the tapped row
     * position.
     */
    public static void showPhoneChooser(Context context, List<Phone> phones, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.contact_list_choose_number);

        final ListAdapter adapter = new PhoneNumberAdapter(context, phones);
        alert.setAdapter(adapter, listener);

        AlertDialog dialog = alert.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    public static void openProfile(Context context, Contact contact) {
        if (contact != null) {
            launchProfile(context, contact);
        }
    }

    public static void openProfileByUri(Context context, String uri) {
        openProfile(context, getContactByUri(uri));
    }

    /**
     * The contact is cached under its key before the activity starts, because the intent carries
     * only that key. NEW_TASK lets a non-activity context start it.
     */
    public static void launchProfile(Context context, Contact contact) {
        final String key = getContactKey(contact);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().cacheContact(key, contact);

        context.startActivity(new Intent(context, ProfileActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("contact_2_profile", key));
    }

    public static void callContact(final Context context, final Contact contact) {
        final ProfileDelegate profile = JcfServiceManager.getInstance().getContactManager().getProfileDelegate(contact);
        dialProfilePhone(context, profile);
    }

    public static void callContactByUri(final Context context, String uri) {
        // A null result from the contact service shows the same no-phone toast as a contact
        // without numbers.
        Contact contact = SFHelper.getContactService().FindOrCreateContactByUri(uri, "", true);
        if (contact != null) {
            callContact(context, contact);
        } else {
            ToastHelper.makeToastFromResource(context, R.string.contact_list_no_phone_hint, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches the contact as launchProfile does and stores the key under both "contact_2_profile"
     * and "fragment_identity". A null contact gives a null bundle.
     */
    public static Bundle createProfileBundle(Contact contact) {
        if (contact != null) {
            final String key = getContactKey(contact);
            JcfServiceManager.getInstance().getContactManager().getContactDelegate().cacheContact(key, contact);

            Bundle args = new Bundle();
            args.putString("contact_2_profile", key);
            args.putString("fragment_identity", key);

            return args;
        }

        return null;
    }

    public static Contact findContact(String key) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().findContactByIdentity(key);
    }

    public static Contact getContactByUri(String contactUri) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().findOrCreateContactByUri(contactUri, "", false);
    }

    /**
     * index starts at -1 and is incremented before each comparison, so the first element is
     * position 0; -1 means no URI matched.
     */
    public static int indexOfContactUri(String uri, List<Contact> contactList) {
        int index = - 1;
        for (Contact contact : contactList) {
            index ++;
            if (TextUtils.equals(uri,contact.getUri())) return index;
        }
        return - 1;
    }

    /**
     * Keeps the input order and skips URIs for which no contact is returned.
     */
    public static List<Contact> getContactsByUris(List<String> uris) {
        List<Contact> contacts = new ArrayList<>();
        for(String uri: uris) {
            Contact contact = getContactByUri(uri);
            if (contact != null) contacts.add(contact);
        }
        return contacts;
    }

    /**
     * Takes the first letter of at most two words, because a split with limit 2 leaves the rest of
     * the name in the second part. For example, " ann lee smith " becomes "ANN LEE SMITH", splits
     * into ["ANN", "LEE SMITH"] and gives "AL"; a blank name gives "".
     */
    public static String getInitials(Contact contact) {
        if (contact == null) return "";

        final String name = contact.getDisplayName().trim().toUpperCase(Locale.getDefault());
        final String[] parts = name.split("\\s+", 2);

        final StringBuilder initials = new StringBuilder(parts.length);
        for (String part : parts) {
            if (!part.isEmpty()) {
                initials.append(part.charAt(0));
            }
        }
        return initials.toString();
    }

    /** The contacts that the contact-list policy keeps the user from chatting with. */
    public static List<Contact> getRestrictedContacts(List<Contact> contacts) {
        List<Contact> restricted = new ArrayList<>();
        for (Contact contact : contacts) {
            if (isChatRestricted(contact)) {
                restricted.add(contact);
            }
        }
        return restricted;
    }

    /** Whether the address is the signed-in user's own. */
    public static boolean isSelf(String uri) {
        // The comparison ignores case; a null uri or no signed-in contact gives false.
        Contact self = getCurrentContact();
        return self != null && uri != null && uri.equalsIgnoreCase(self.getUri());
    }

    /**
     * Returns the blocked contacts themselves in a new list; the input list is left unchanged.
     */
    public static List<Contact> filterBlockedContacts(List<Contact> contacts) {
        List<Contact> blockedContacts = new ArrayList<>();
        for (Contact oneContact: contacts) {
            if (oneContact.getBlocked()) {
                blockedContacts.add(oneContact);
            }
        }
        return blockedContacts;
    }

    @Nullable
    public static Contact getCurrentContact() {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().getClientUser();
    }

    public static String getContactKey(Contact contact) {
        return getContactUri(contact);
    }

    /**
     * Splits on ";" and drops empty pieces and duplicates, so "a;;b;a" gives {a, b}. An empty or
     * null input gives null, not an empty set.
     */
    public static Set<String> splitToSet(String input) {
        return splitToSet(input, ";");
    }

    private static Set<String> splitToSet(String input, String regex) {
        Set<String> output = null;
        if (!TextUtils.isEmpty(input)) {
            String[] values = input.split(regex);
            output = new HashSet<>(values.length);
            for (String value: values) {
                if (!TextUtils.isEmpty(value))
                    output.add(value);
            }
        }
        return output;
    }

    /**
     * The key is the UUID for custom contacts or in Spark messaging mode, and otherwise the URI.
     * If that is empty, it falls back to GetUniqueContactId and then getGuid, logging each
     * fallback; a null contact gives "".
     */
    public static String getContactUri(Contact contact) {
        String uri = "";
        if (contact != null) {
            boolean isCloudLogin = JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade().isSparkMessagingMode();
            if (contact.IsCustomContact() || isCloudLogin) {
                uri = contact.getUUID();
            } else {
                uri = contact.getUri();
            }
            if (TextUtils.isEmpty(uri)) {
                Logger.debug(Logger.LoggerModule.CONTACT, ContactUtils.class, "getContactUri", "contact:" + contact.getDisplayName() + " contactUri is empty, use GetUniqueContactId instead:" + contact.GetUniqueContactId());
                uri = contact.GetUniqueContactId();
            }
            if (TextUtils.isEmpty(uri)) {
                Logger.debug(Logger.LoggerModule.CONTACT, ContactUtils.class, "getContactUri", "contact:" + contact.getDisplayName() + " contactUri is empty, use getGuid instead:" + contact.getGuid());
                uri = contact.getGuid();
            }
        }
        return uri;
    }

    /**
     * The separator follows every name, the last one included, so ["Ann", "Bo"] with ", " gives
     * "Ann, Bo, ".
     */
    public static String joinDisplayNames(List<Contact> contacts, String separator) {
        StringBuilder displayNames = new StringBuilder();
        for (Contact contact: contacts) {
            displayNames.append(contact.getDisplayName());
            displayNames.append(separator);
        }
        return displayNames.toString();
    }

    /**
     * Falls back to the raw URI only when no contact object is returned.
     */
    public static String getDisplayNameOrUri(String uri) {
        Contact contact = ContactUtils.getContactByUri(uri);
        if (contact != null) return contact.getDisplayName();
        return uri;
    }

    public static List<String> getNameList() {
        return JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().getNameList();
    }

    /**
     * Uses isSpecialContact from com.cisco.jabber.utils.ContactUtils, a different class with the
     * same simple name.
     */
    public static List<Contact> excludeSpecialContacts(List<Contact> contacts) {
        List<Contact> normalContacts = new ArrayList<>();
        for (Contact contact: contacts) {
            if (!com.cisco.jabber.utils.ContactUtils.isSpecialContact(contact))
                normalContacts.add(contact);
        }
        return normalContacts;
    }

    /**
     * True only when the contact's profile lists at least one phone. A missing contact is logged
     * and counts as having no phone.
     */
    public static boolean hasPhoneNumber(String contactUri) {
        Contact contact = ContactUtils.getContactByUri(contactUri);
        if (contact == null) {
            Logger.warn(Logger.LoggerModule.CONTACT, ContactUtils.class, "hasPhone", "find contact is null");
            return false;
        }

        ProfileDelegate profile = JcfServiceManager.getInstance().getContactManager().getProfileDelegate(contact);
        List<Phone> phoneList = profile.getPhoneNumbers(true);
        if (phoneList == null || phoneList.size() <= 0) return false;
        return true;
    }

    public static boolean isCallable(Contact requestedContact) {
        return isAddressBookOnly(requestedContact) || isPhoneOnlyContact(requestedContact);
    }

    public static boolean isAddressBookContact(Contact contact) {
        return contact != null && contact.IsAddressBookContact();
    }

    /**
     * Hidden here means the delegate reports the contact as the client user.
     */
    public static boolean isHidden(Contact contact) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().isClientUser(contact);
    }

    public static boolean isSelfUri(String uri) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().isClientUri(uri);
    }

    public static boolean isXmppUri(String uri) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().isClientSparkJid(uri);
    }

    /**
     * Membership is decided by URI, not by object identity.
     */
    public static boolean containsContact(List<Contact> contacts, Contact contact) {
        if (contacts != null && contacts.size() > 0) {
            for (Contact members:contacts) {
                if (TextUtils.equals(members.getUri(), contact.getUri())) return true;
            }
        }
        return false;
    }

    /**
     * True only when the buddy list holds an entry for the URI; an empty URI gives false.
     */
    public static boolean hasContactForUri(String uri) {
        if (TextUtils.isEmpty(uri)) return false;
        return JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().findContactHolder(uri) != null;
    }

    // -- inner classes

    public static class PhoneNumberAdapter extends BaseAdapter {

        private final List<Phone> phones;

        private final Context context;

        /**
         * Backs the phone chooser dialog. A row's position is both its item id and its index into
         * phones.
         */
        public PhoneNumberAdapter(Context context, List<Phone> phones) {
            this.context = context;
            this.phones = phones;
        }

        @Override
        public int getCount() {
            return phones.size();
        }

        @Override
        public Object getItem(int position) {
            return phones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates phone_number_item only when no recycled row is given; otherwise the old row
            // is refilled.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.phone_number_item, parent, false);
            }

            TextView phoneNumber = (TextView) convertView.findViewById(android.R.id.text2);
            TextView phoneType = (TextView) convertView.findViewById(android.R.id.text1);

            // P2P entries hide the text2 line, and other entries show stringId there. The text1
            // line always shows the entry's number field.
            if (phones.get(position).type == Phone.Type.P2P) {
                phoneNumber.setVisibility(View.GONE);
            } else {
                phoneNumber.setVisibility(View.VISIBLE);
                phoneNumber.setText(phones.get(position).stringId);
            }

            phoneType.setText(phones.get(position).number);

            return convertView;
        }
    }
}

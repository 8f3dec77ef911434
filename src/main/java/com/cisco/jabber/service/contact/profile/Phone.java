/*
 * Models one dialable entry of a contact: its number, its type and whether it is local. The
 * constructors derive a label resource id from the type and an editable flag from the contact's
 * PhoneNumbers permission. The availability checks combine the local flag with telephony and SIP
 * settings, which are read from the service manager on each call. Equality compares contact URI,
 * type and number.
 */
package com.cisco.jabber.service.contact.profile;

import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactPropertyType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a Single Phone Number with its type.
 */
public final class Phone {

	public enum Type {
		WORK,
		SIP_URI,
		MOBILE,
		HOME,
		OTHER,
		UNKNOWN,
		P2P;
	}

	/**
	 * Every Type has an id here, so the constructors never unbox null for a non-null type.
	 */
	private static final Map<Type, Integer> typeStringIds = new HashMap<>();
	static {
		typeStringIds.put(Type.WORK, R.string.profile_item_phone_type_work);
		typeStringIds.put(Type.SIP_URI, R.string.profile_phone_type_sip_uri);
		typeStringIds.put(Type.MOBILE, R.string.profile_item_phone_type_mobile);
		typeStringIds.put(Type.HOME, R.string.profile_item_phone_type_home);
		typeStringIds.put(Type.OTHER, R.string.profile_item_phone_type_other);
		typeStringIds.put(Type.UNKNOWN, R.string.profile_item_phone_type_unknown);
		typeStringIds.put(Type.P2P, R.string.profile_item_phone_type_p2p);
	}

	/**
	 * The contact this phone number belongs to.
	 */
	public Contact contact;

	/**
	 * When set, the phone cannot be used.
	 */
	public final boolean local;

	/**
	 * this is just the phone number.
	 */
	public final String number;

	/**
	 * the type of phone number denotes the tag like "mobile" which can be represent by a string id.
	 */
	public final Type type;

	/**
	 * this field is the string id of phone number type.
	 */
	public final int stringId;

	/**
	 * this field records that if a phone can be edited.
	 */
	public boolean editable;

	public Phone(Contact contact, boolean local, String number, Type type) {
		this.contact = contact;
		this.local = local;
		this.number = number;
		this.type = type;
		this.stringId = typeStringIds.get(type);

		// SIP URI entries are never editable; other types follow the contact's PhoneNumbers
		// permission. The contact must be non-null here because it is dereferenced.
		this.editable = this.contact.IsPropertyEditable(ContactPropertyType.PhoneNumbers) && (type != Type.SIP_URI);
	}

	public Phone(Contact contact, boolean local, String number, Type type, boolean editable) {
		this.contact = contact;
		this.local = local;
		this.number = number;
		this.type = type;
		this.stringId = typeStringIds.get(type);

		// Same rule as the other constructor, but the caller's flag can only turn editing off:
		// passing true gives the same result as the first constructor.
		this.editable = editable && this.contact.IsPropertyEditable(ContactPropertyType.PhoneNumbers) && (type != Type.SIP_URI);
	}

	private boolean isSipUri() {
		return type == Type.SIP_URI;
	}

	private static boolean isSipEditAllowed() {
		// Requires both that telephony is not disabled and that SIP URI dialling is enabled in
		// settings.
		return !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled() && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled();
	}

	private static boolean isPhoneEditAllowed() {
		// Requires either that telephony is not disabled in configuration or that the device
		// itself has telephony.
		return !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled() || JabberUtils.hasTelephony(JabberApplication.getApplication());
	}

	public boolean canBeUsed() {
		// P2P entries depend on whether the telephony controller can call the contact; all other
		// types use the SIP or phone rule. A local entry fails both checks.
		return this.isP2p() ? isP2pAvailable() : isAvailableForCalls();
	}

	public boolean isP2pAvailable() {
		return !local && JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().canCallContact(contact);
	}

	public boolean isAvailableForCalls() {
		return !local && (isSipUri() ? isSipEditAllowed() : isPhoneEditAllowed());
	}

	public boolean isP2p() {
		return type == Type.P2P;
	}

	@Override
	public boolean equals(Object o){
	    boolean status = false;
	    if(o instanceof Phone){
	        Phone other = (Phone) o;
	        // Contacts are matched by URI, so Phone objects built on different Contact instances
	        // with the same URI, type and number are equal.
	        if (TextUtils.equals(contact.getUri(), other.contact.getUri()) && other.type.equals(type) && other.number.equals(number)) {
	            status = true;
	        }
	    }
	    return status;
	}

	@Override
	public int hashCode() {
	    // Equal phones always share number and type, so leaving the contact out still keeps the
	    // equals contract. The result is 31 * (31 + number.hashCode()) + type.hashCode(), so
	    // entries with the same number and type under different contacts share a hash.
	    int result = 31;
	    result = result + number.hashCode();
	    return 31 * result + type.hashCode();
	}
}

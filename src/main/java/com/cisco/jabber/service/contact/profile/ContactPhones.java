/*
 * Turns a contact's raw phone number vector into sorted, deduplicated Phone entries for profile
 * display, calling and editing. It also looks up single numbers by type. Each entry comes through
 * toPhone, which picks a Phone.Type from typeByKey using the raw type name or "sip_uri".
 * buildSortedPhones then drops empty numbers and duplicates and orders the rest by that type.
 * getPhones can filter to callable entries, and the two P2P methods append a P2P entry after
 * sorting, so it ends up last. toPhoneNumberType maps the other way, and findPhoneNumber uses it
 * to get from a Phone back to the stored PhoneNumber.
 */
package com.cisco.jabber.service.contact.profile;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.profile.Phone.Type;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ContactPhones {

   /**
    * Type names come from PhoneNumberType.toString, so they match the strings that toPhone and
    * getNumbersByType build from each number's getType().
    */
   private static final String businessType = PhoneNumberType.Business.toString();
   private static final String mobileType = PhoneNumberType.Mobile.toString();
   private static final String homeType = PhoneNumberType.Home.toString();
   private static final String otherType = PhoneNumberType.Other.toString();
   private static final String unknownType = PhoneNumberType.Unknown.toString();
   /**
    * Maps those names, plus the literal "sip_uri" key, to Phone.Type; the static block fills it
    * once and the rest of the class only reads it.
    */
   private static final Map<String, Type> typeByKey = new HashMap<String, Type>();

   /**
    * Orders phones by Type declaration order; enum ordinals are small non-negative ints, so the
    * subtraction cannot overflow.
    */
   private static final Comparator<Phone> phoneTypeComparator = new Comparator<Phone>() {
      @Override
      public int compare(Phone p1, Phone p2) {
         return p1.type.ordinal() - p2.type.ordinal();
      }
   };

   private ContactPhones() {

   }

   static {
      typeByKey.put(ContactPhones.businessType, Type.WORK);
      typeByKey.put("sip_uri", Type.SIP_URI);
      typeByKey.put(ContactPhones.mobileType, Type.MOBILE);
      typeByKey.put(ContactPhones.homeType, Type.HOME);
      typeByKey.put(ContactPhones.otherType, Type.OTHER);
      typeByKey.put(ContactPhones.unknownType, Type.UNKNOWN);
   }

   /**
    * Appends a P2P entry whose number field holds the localized label rather than a dialable
    * number, skipped for recent contacts; it changes and returns the same list it was given.
    */
   private static List<Phone> addP2pPhone(List<Phone> phones, Contact contact) {

      if (!com.cisco.jabber.contact.ContactUtils.isRecentContact(contact)) {
         phones.add(new Phone(contact, false, JabberApplication.getAppContext().getString(R.string.profile_item_phone_type_p2p), Type.P2P));
      }

      return phones;
   }

   /**
    * SIP URI entries use the "sip_uri" key and the URI string, others use their type name and
    * plain number. Returns null for an empty string so callers can skip the entry.
    */
   private static Phone toPhone(@NonNull Contact contact, PhoneNumber phoneNumber, boolean isLocalContact) {
      final boolean isSipUri = phoneNumber.IsSipUri();
      final String type = isSipUri ? "sip_uri" : phoneNumber.getType().toString();
      final String number = isSipUri ? phoneNumber.getSipUri() : phoneNumber.getNumber();
      return TextUtils.isEmpty(number) ? null : new Phone(contact, isLocalContact, number, typeByKey.get(type), phoneNumber.IsCustom());
   }

   /**
    * When includeVM is true, removes in place every phone not available for calls; when false, the
    * list comes back unchanged.
    */
   private static List<Phone> retainReachable(List<Phone> availablePhones, boolean includeVM) {

      if (includeVM) {
         Iterator<Phone> iterator = availablePhones.iterator();

         while (iterator.hasNext()) {
            if (!iterator.next().isAvailableForCalls()) {
               iterator.remove();
            }
         }
      }

      return availablePhones;
   }

   /**
    * Scans in vector order and returns the first non-empty number whose type equals the given one;
    * a null type returns the first non-empty SIP URI instead. Returns null when nothing matches or
    * the contact has no numbers.
    */
   private static String getNumberByType(@NonNull Contact contact, PhoneNumberType type) {

      PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();

      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         for (int i = 0; i < phoneNumbers.size(); i++) {
            PhoneNumber phoneNumber = phoneNumbers.get(i);
            final String number;

            if (type == null) {
               number = phoneNumber.IsSipUri() ? phoneNumber.getSipUri() : null;
            } else {
               number = phoneNumber.getType() == type ? phoneNumber.getNumber() : null;
            }

            if (!TextUtils.isEmpty(number)) {
               return number;
            }
         }
      }

      return null;
   }

   /**
    * Maps the Phone back to a PhoneNumberType and returns the first stored entry with that type
    * and the same text, comparing SIP URIs for SIP entries and plain numbers otherwise. WORK and
    * SIP_URI both map to Business, so a SIP_URI Phone matches a Business entry whose SIP URI
    * equals its number.
    */
   public static PhoneNumber findPhoneNumber(Contact contact, Phone phone) {

      PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();

      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         for (int i = 0; i < phoneNumbers.size(); i++) {
            PhoneNumber phoneNumber = phoneNumbers.get(i);
            if (phoneNumber.IsSipUri()) {
               if (phoneNumber.getType() == toPhoneNumberType(phone) && phoneNumber.getSipUri().equals(phone.number)) {
                  return phoneNumber;
               }
            } else {
               if (phoneNumber.getType() == toPhoneNumberType(phone) && phoneNumber.getNumber().equals(phone.number)) {
                  return phoneNumber;
               }
            }
         }
      }

      return null;
   }

   /**
    * Builds the rows of the edit form as fixed slots WORK, SIP_URI, MOBILE and HOME at indexes 0
    * to 3, each starting with an empty number.
    */
   public static List<Phone> getAllEditPhones(@NonNull Contact contact) {
      List<Phone> result = new ArrayList(4);
      final boolean isLocalContact = com.cisco.jabber.contact.ContactUtils.isRecentContact(contact);
      PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();

      result.add(new Phone(contact, isLocalContact, "", Type.WORK));  //work
      result.add(new Phone(contact, isLocalContact, "", Type.SIP_URI));  //sip
      result.add(new Phone(contact, isLocalContact, "", Type.MOBILE));  //mobile
      result.add(new Phone(contact, isLocalContact, "", Type.HOME));  //home

      // Editable phones overwrite their slot in sorted order, so with two editable MOBILE numbers
      // the later one wins; OTHER, UNKNOWN and P2P entries leave the slots alone.
      List<Phone> phones = ContactPhones.buildSortedPhones(contact, phoneNumbers, isLocalContact);
      boolean editSipUri = false;
      Phone phone;
      Type type;
      for (int i = 0; i < phones.size(); i++) {
         type = phones.get(i).type;
         phone = phones.get(i);
         if (phone.editable) {
            switch (type) {
               case WORK:
                  result.remove(0);
                  result.add(0, new Phone(contact, isLocalContact, phone.number, Type.WORK));
                  Logger.debug(Logger.LoggerModule.PROFILE, ContactPhones.class, "getAllEditPhones", "Get Edit WORK Phone: %s", phone.number);
                  break;
               case SIP_URI:
                  result.remove(1);
                  result.add(1, new Phone(contact, isLocalContact, phone.number, Type.SIP_URI));
                  Logger.debug(Logger.LoggerModule.PROFILE, ContactPhones.class, "getAllEditPhones", "Get Edit SIP_URL Phone: %s", phone.number);
                  editSipUri = true;
                  break;
               case MOBILE:
                  result.remove(2);
                  result.add(2, new Phone(contact, isLocalContact, phone.number, Type.MOBILE));
                  Logger.debug(Logger.LoggerModule.PROFILE, ContactPhones.class, "getAllEditPhones", "Get Edit MOBILE Phone: %s", phone.number);
                  break;
               case HOME:
                  result.remove(3);
                  result.add(3, new Phone(contact, isLocalContact, phone.number, Type.HOME));
                  Logger.debug(Logger.LoggerModule.PROFILE, ContactPhones.class, "getAllEditPhones", "Get Edit HOME Phone: %s", phone.number);
                  break;
            }
         }
      }
      // The SIP slot is removed only after the loop because the fixed indexes above need it at
      // index 1; with no editable SIP URI the result is WORK, MOBILE, HOME.
      if (!editSipUri) result.remove(1);
      return result;
   }

   /**
    * Adds the P2P entry only when the telephony controller allows P2P conversations both in
    * general and with this contact.
    */
   public static List<Phone> getPhonesWithP2pIfAvailable(Contact contact, boolean onlyAvailableForCalls) {

      List<Phone> phones = getPhones(contact, onlyAvailableForCalls);

      final TelephonyController controller = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
      final boolean skipP2p = !controller.canStartP2PConversation() || !controller.canStartP2PConversationWithContact(contact);

      if (skipP2p) {
         return phones;
      }

      return addP2pPhone(phones, contact);
   }

   /**
    * Unlike getPhonesWithP2pIfAvailable, checks only the general P2P permission and not the
    * per-contact one.
    */
   public static List<Phone> getPhonesWithP2p(Contact contact, boolean reachable) {

      List<Phone> phones = getPhones(contact, reachable);

      boolean addP2p = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().canStartP2PConversation();

      if (!addP2p) {
         return phones;
      }

      return addP2pPhone(phones, contact);
   }

   /**
    * Keeps one number per type: later vector entries overwrite earlier ones of the same type, and
    * empty numbers are stored too. SIP URIs go under SIP_URI whatever their own type.
    */
   public static HashMap<Type, String> getNumbersByType(@NonNull Contact contact) {

      HashMap<Type, String> result = new HashMap();
      PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();

      if (phoneNumbers != null && phoneNumbers.size() > 0) {

         for (int i = 0; i < phoneNumbers.size(); i++) {
            PhoneNumber phoneNumber = phoneNumbers.get(i);
            if (phoneNumber.IsSipUri()) {
               result.put(Type.SIP_URI, phoneNumber.getSipUri());
            } else {
               result.put(typeByKey.get(phoneNumber.getType().toString()), phoneNumber.getNumber());
            }
         }
      }
      return result;
   }

   /**
    * Returns an empty list when the contact has no numbers; otherwise returns the sorted,
    * deduplicated phones, filtered to callable ones when reachable is true.
    */
   private static List<Phone> getPhones(Contact contact, boolean reachable) {

      List<Phone> result = new ArrayList<Phone>();
      PhoneNumberVector phoneNumbers = contact.getPhoneNumbers();

      if (phoneNumbers != null && phoneNumbers.size() > 0) {
         result = buildSortedPhones(contact, phoneNumbers, com.cisco.jabber.contact.ContactUtils.isRecentContact(contact));
         result = retainReachable(result, reachable);
      }

      return result;
   }

   public static String getHomeNumber(@NonNull Contact contact) {
      return getNumberByType(contact, PhoneNumberType.Home);
   }

   public static String getMobileNumber(@NonNull Contact contact) {
      return getNumberByType(contact, PhoneNumberType.Mobile);
   }

   public static String getOtherNumber(@NonNull Contact contact) {
      return getNumberByType(contact, PhoneNumberType.Other);
   }

   /**
    * WORK and SIP_URI both become Business; P2P, UNKNOWN and any other type fall back to Unknown.
    */
   public static PhoneNumberType toPhoneNumberType(Phone phone) {
      PhoneNumberType result = PhoneNumberType.Unknown;
      switch(phone.type) {
         case WORK:
         case SIP_URI:
            result = PhoneNumberType.Business;
            break;
         case MOBILE:
            result = PhoneNumberType.Mobile;
            break;
         case HOME:
            result = PhoneNumberType.Home;
            break;
         case OTHER:
            result = PhoneNumberType.Other;
            break;
      }
      return result;
   }

   public static String getBusinessNumber(@NonNull Contact contact) {
      return getNumberByType(contact, PhoneNumberType.Business);
   }

   /**
    * Duplicates are judged by Phone.equals. Collections.sort is stable, so numbers of the same
    * type keep their vector order.
    */
   private static List<Phone> buildSortedPhones(@NonNull Contact contact, PhoneNumberVector phoneNumbers, boolean isLocalContact) {
      List<Phone> result = new ArrayList<>();
      for (int i = 0; i < phoneNumbers.size(); i++) {
         Phone phone = toPhone(contact, phoneNumbers.get(i), isLocalContact);

         // skip empty numbers and duplicates
         if (phone != null && !result.contains(phone)) {
            result.add(phone);
         }
      }

      Collections.sort(result, phoneTypeComparator);

      return result;
   }
}

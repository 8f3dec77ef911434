package com.cisco.jabber.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.Presence;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.JcfServiceManager;

/**
 * Presence and contact-kind checks for showing a contact: whether presence is shown at all, the
 * contact's state, its icon and its text.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    public static boolean isPresenceEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled();
    }

    /** Presence exists only in the classic chat mode; the teams mode has none. */
    public static boolean isPresenceSupported() {
        return !ChatSettings.isTeamsMode();
    }

    public static boolean isLocationEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isLocationEnabled();
    }

    /** The custom status message shows wherever presence does. */
    public static boolean isStatusMessageEnabled() {
        return isPresenceEnabled();
    }

    public static boolean isGroupChatEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
    }

    /** Group chats are rooms of the classic chat mode; the teams mode uses spaces instead. */
    public static boolean isGroupChatSupported() {
        return !ChatSettings.isTeamsMode();
    }

    /** A bot or a custom contact has no presence and takes no part in group chats or meetings. */
    public static boolean isSpecialContact(Contact contact) {
        return contact != null && (contact.getIsBot() || contact.IsCustomContact());
    }

    /** Whether the contact's presence is never shown: a special or a blocked contact. */
    public static boolean isHiddenContact(Contact contact) {
        return contact == null || isSpecialContact(contact) || contact.getBlocked();
    }

    public static boolean canEscalateToGroupChat(Contact contact) {
        return contact != null && !isSpecialContact(contact);
    }

    public static boolean isMeetingCapable(Contact contact) {
        return contact != null && !isSpecialContact(contact) && !TextUtils.isEmpty(contact.getUri());
    }

    public static String getContactLocation(Contact contact) {
        return contact == null ? "" : contact.getLocation();
    }

    private static PresenceState stateOf(Contact contact) {
        if (contact == null || contact.getPresence() == null) {
            return PresenceState.Unknown;
        }
        return contact.getPresence().getState();
    }

    /** The contact's presence is not known yet, as while the subscription is pending. */
    public static boolean isPresenceInvisible(Contact contact) {
        return stateOf(contact) == PresenceState.Unknown;
    }

    public static boolean isPending(Contact contact) {
        return isPresenceInvisible(contact);
    }

    public static boolean isActive(Contact contact) {
        return stateOf(contact) == PresenceState.Available;
    }

    public static boolean isAway(Contact contact) {
        return stateOf(contact) == PresenceState.Away;
    }

    public static boolean isBusy(Contact contact) {
        return stateOf(contact) == PresenceState.Busy;
    }

    public static boolean isDoNotDisturb(Contact contact) {
        return stateOf(contact) == PresenceState.DoNotDisturb;
    }

    public static boolean isOffline(Contact contact) {
        return stateOf(contact) == PresenceState.Unavailable;
    }

    /** The framework reports no device kind with presence, so no contact shows as on mobile. */
    public static boolean isOnMobile(Contact contact) {
        return false;
    }

    public static int getPresenceIconRes(PresenceState state) {
        if (state == null) {
            return R.drawable.presence_offline_vector;
        }
        switch (state) {
            case Available:
                return android.R.drawable.presence_online;
            case Away:
                return R.drawable.presence_away_vector;
            case Busy:
                return R.drawable.presence_busy_vector;
            case DoNotDisturb:
                return R.drawable.presence_dnd_vector;
            case Unknown:
                return R.drawable.presence_pending_vector;
            default:
                return R.drawable.presence_offline_vector;
        }
    }

    public static int getPresenceIconRes(Contact contact) {
        return getPresenceIconRes(stateOf(contact));
    }

    public static int getSmallPresenceIcon(Presence presence) {
        return getPresenceIconRes(presence == null ? null : presence.getState());
    }

    public static int getLargePresenceIcon(Presence presence) {
        return getSmallPresenceIcon(presence);
    }

    /** The name of the presence state, as "Available" or "Do not disturb". */
    public static String getPresenceDescription(Presence presence) {
        PresenceState state = presence == null ? PresenceState.Unknown : presence.getState();
        switch (state) {
            case Available:
                return "Available";
            case Away:
                return "Away";
            case Busy:
                return "Busy";
            case DoNotDisturb:
                return "Do not disturb";
            case Unavailable:
                return "Offline";
            default:
                return "";
        }
    }

    public static String getPresenceDescription(Context context, Presence presence) {
        return getPresenceDescription(presence);
    }

    public static String getPresenceDescription(Context context, Contact contact) {
        return getPresenceDescription(contact == null ? null : contact.getPresence());
    }

    /** The contact's custom status message, or the name of its state when it set none. */
    public static String getStatusText(Context context, Contact contact) {
        if (contact == null) {
            return "";
        }
        Presence presence = contact.getPresence();
        if (presence != null && !TextUtils.isEmpty(presence.getCustomMessage())) {
            return presence.getCustomMessage();
        }
        return getPresenceDescription(presence);
    }

    public static String getOutOfOfficeMessage(Presence presence) {
        return presence == null ? "" : presence.getOutOfOfficeString();
    }
}

/*
 * Starts meetings from a chat conversation, a list of URIs or a list of contacts, all through the
 * meeting manager held by JcfServiceManager. startMeeting first checks that the meeting app is
 * installed, then picks a path by conversation type. A one-to-one chat meets with the contact's
 * URI. Other conversations start a CMR meeting when the conference service is available and an ad
 * hoc meeting with every remote participant otherwise. The remaining helpers read whether meetings
 * and CMR are enabled from service configuration.
 */
package com.cisco.jabber.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;

import app.conference.ConversationManager;
import app.conference.ConversationWrapper;
import app.meeting.MeetingManager;

import java.util.ArrayList;
import java.util.List;

public class MeetingUtils {

    public static void startMeeting(@NonNull Activity activity, IMConversation imConversation, ConversationManager conversationManager) {
        if (checkMeetingInstalled(activity)) {
            startMeetingForConversation(activity, imConversation, conversationManager);
        }
    }

    /**
     * Returns true when the meeting app is installed; otherwise it shows the install dialog and
     * returns false, and startMeeting then does nothing.
     */
    public static boolean checkMeetingInstalled(@NonNull Activity activity) {
        boolean result = true;
        Logger.log(Logger.LoggerModule.MEETING, ChatUtils.class, "checkMeetingInstalledAndShowTips",
                null);

        if (!MeetingManager.isMeetingAppInstalled(activity)) {
            MeetingManager.showInstallAppDialog(activity);
            result = false;
        }

        return result;
    }

    public static boolean isCmrAvailable() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().isCmrEnabled();
    }

    public static boolean isMeetingEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isMeetingsEnabled();
    }

    /**
     * Bot contacts are refused regardless of configuration; a null conversation, or one without a
     * contact, falls through to the meeting feature switch.
     */
    public static boolean canStartMeetingWith(IMConversation imConversation) {
        // Do not allow meeting add for bots
        if (imConversation != null) {
            Contact contact = imConversation.getContact();
            if (contact != null && contact.getIsBot()) {
                return false;
            }
        }
        // For normal conversations, conditional on meeting initiation feature enabled
        return MeetingUtils.isMeetingEnabled();
    }

    private static void startCmrMeeting(Activity activity, IMConversation iMConversation) {
        // Looks up the conversation wrapper by conversation id; a null result is logged and passed
        // on to the meeting manager as is.
        ConversationWrapper conversationDelegate = JcfServiceManager.getInstance().getConversationServiceManager()
                .getConversationWrapper(iMConversation.getConversationInstance().getConversationId());
        Logger.log(Logger.LoggerModule.CONVERSATION, activity, "startCmrMeeting", "ConversationDelegate is null or not: %b",
                (conversationDelegate == null));
        startCmrWithDelegate(activity, conversationDelegate);
    }

    public static void startCmrWithDelegate(Activity activity, ConversationWrapper conversationDelegate) {
        JcfServiceManager.getInstance().getMeetingManager().startCmrMeeting(activity, conversationDelegate);
    }

    /**
     * A null conversation starts nothing. The conversationManager is consulted only for
     * conversations that are not one-to-one, so it must be non-null there. A one-to-one chat
     * without a contact starts nothing.
     */
    private static void startMeetingForConversation(Activity activity, IMConversation iMConversation, ConversationManager conversationManager) {
        if (iMConversation != null && IMConversationType.P2P_CHAT == iMConversation.getType()) {
            Contact contact = iMConversation.getContact();
            if (contact != null) {
                startMeetingWithAddresses(activity, contact.getUri());
            }
        } else if (iMConversation != null) {
            if (conversationManager.isConferenceServiceAvailable()) {
                Logger.log(Logger.LoggerModule.CONVERSATION, "MeetingUtils", "startMeeting", "CMR enabled is %b", true);
                startCmrMeeting(activity, iMConversation);
            } else {
                Logger.log(Logger.LoggerModule.CONVERSATION, "MeetingUtils", "startMeeting", "CMR enabled is %b", false);
                startAdHocMeeting(activity, iMConversation);
            }
        }
    }

    private static void startAdHocMeeting(Activity activity, IMConversation iMConversation) {
        List<String> uriList = new ArrayList<>();
        for (int i = 0; i < iMConversation.getConversationInstance().getRemoteParticipants().size(); i++) {
            uriList.add(iMConversation.getConversationInstance().getRemoteParticipants().get(i).getUri());
        }
        startMeetingWithUris(activity, uriList);
    }

    /**
     * A null or empty list starts nothing, so callers may pass lists that filtering left empty.
     */
    public static void startMeetingWithUris(Activity activity, List<String> uriList) {
        if (uriList != null && uriList.size() > 0) {
            JcfServiceManager.getInstance().getMeetingManager()
                    .startMeeting(activity, uriList.toArray(new String[0]));
        }
    }

    public static void startMeetingWithAddresses(Activity activity, String... uriList) {
        JcfServiceManager.getInstance().getMeetingManager().startMeeting(activity, uriList);
    }

    /**
     * Only unblocked, meeting-capable contacts contribute URIs. With null, empty or fully filtered
     * input, the list passed on is null or empty and no meeting starts.
     */
    public static void startMeetingWithContacts(Activity activity, List<Contact> contacts) {
        List<String> uriList = null;
        if (contacts != null && contacts.size() > 0) {
            uriList = new ArrayList<>();
            for (Contact contact : contacts) {
                if (!contact.getBlocked() && ContactUtils.isMeetingCapable(contact)) {
                    uriList.add(contact.getUri());
                }
            }
        }
        startMeetingWithUris(activity, uriList);
    }
}

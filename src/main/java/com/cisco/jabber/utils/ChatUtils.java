/*
 * Static helpers used by the chat screens. They turn contacts, URIs and bundles into intents that
 * open one-to-one, group, broadcast or room chats, first applying policy checks such as the
 * restricted contact list and blocked participants. They linkify message text by running several
 * regex and platform matchers in a fixed order, where a later link kind replaces overlapping spans
 * set by an earlier one. They copy received files out either through a media-store URI or into a
 * legacy folder. Almost every method reads JcfServiceManager.getInstance() on each call, so that
 * singleton and its managers must be ready; the class keeps no state beyond its compiled patterns.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.GroupChatParticipantListFragment;
import com.cisco.jabber.im.chat.filetransfer.FileTransferInfo;
import com.cisco.jabber.im.chat.filetransfer.ImageDataHolder;
import com.cisco.jabber.im.chat.filetransfer.FileThumbnail;
import com.cisco.jabber.im.pchat.ui.AddParticipantsActivity;
import com.cisco.jabber.im.startchat.StartChatActivity;
import com.cisco.jabber.im.startchat.StartXmppChatActivity;
import com.cisco.jabber.im.startchat.broadcast_message.BroadcastMessageActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.Image;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.EncryptionType;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.FileControlPolicy;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailInfo;
import com.cisco.jabber.jcf.systemservicemodule.ServerConnectionStatus;
import com.cisco.jabber.jcf.systemservicemodule.ServerHealthInformation;
import com.cisco.jabber.jcf.systemservicemodule.SparkFeature;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.service.im.GroupChatLauncher;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.signin.crosslaunch.CrossLaunchActivity;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import app.chatroom.PersistentChatManager;
import app.chatroom.ChatRoomViewModel;
import app.compat.ActivityFinder;
import app.compat.SdkLevels;
import app.calls.EmailSpan;
import app.calls.PhoneCallClickListener;
import app.calls.PhoneSpan;
import app.calls.UriSpan;
import app.calls.WebLinkSpan;
import app.startup.DialogUtils;
import app.startup.DynamicUIUtil;
import app.startup.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatUtils {

    private static final String[] TEL_SCHEMES = {"ciscotel", "tel", "sip", "clicktocall"};

    /**
     * Schemes that become IM links, expanded into IM_URI_PATTERN in the same way as TEL_SCHEMES.
     */
    private static final String[] IM_SCHEMES = {"ciscoim", "im", "xmpp", "ciscochat"};

    private static final Pattern CALLABLE_PATTERN = Pattern.compile(buildSchemeRegex(TEL_SCHEMES, "((" +
            "(([a-zA-Z0-9._%+-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)(([\\.]([a-zA-Z0-9_-])+)?)(([,][a-dA-D0-9\\#\\*]*)*))|" +
            "((\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])(([,][a-dA-D0-9\\#\\*]*)*))" +
            "))"));

    private static final Pattern IM_URI_PATTERN = Pattern.compile(buildSchemeRegexWithSuffix(IM_SCHEMES,
            "(([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)(([\\.]([a-zA-Z0-9_-])+)?))",
            "(([?](([a-zA-Z0-9;.=%_-])+))?)"));

    /**
     * Parts in order are an optional "+digits" country prefix, an optional "(digits)" area group,
     * a core of at least three characters that starts and ends with a digit with digits, hyphens,
     * spaces or dots between, and then any number of ",..." groups of a-d, digits, # or *. For
     * example "+1 (555) 010-0199,,42#" matches as a whole: the suffix loop takes "," and then
     * ",42#".
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?" +
            "(\\([0-9]+\\)[\\- \\.]*)?" +
            "([0-9][0-9\\- \\.]+[0-9])" +
            "(([,][a-dA-D0-9\\#\\*]*)*)");

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private ChatUtils() {
        // Empty
    }

    /**
     * Builds regex patterns for all schemes.
     */
    private static String buildSchemeRegex(final String[] schemes, final String endpattern) {
        final StringBuffer buffer = new StringBuffer();

        // Add a complete pattern for each scheme
        for (int i = 0; i < schemes.length; i++) {
            buffer.append("(?i)(" + schemes[i] + ":)" + endpattern + "([;]" + endpattern + ")*");
            buffer.append("|");
            buffer.append("(?i)(" + schemes[i] + "://)" + endpattern + "([;]" + endpattern + ")*");

            // The separator is left off after the last scheme. A trailing "|" would add an empty
            // alternative that matches the empty string at every position.
            if (i < schemes.length - 1) {
                // Add the OR operator before another scheme pattern
                buffer.append("|");
            }
        }

        return buffer.toString();
    }

    /**
     * Builds regex patterns for all schemes.
     */
    private static String buildSchemeRegexWithSuffix(final String[] schemes, final String endpattern, final String suffixPattern) {
        final StringBuffer buffer = new StringBuffer();

        // Add a complete pattern for each scheme
        for (int i = 0; i < schemes.length; i++) {
            buffer.append("(?i)(" + schemes[i] + ":)" + endpattern + "(([;]" + endpattern + ")*)" + suffixPattern);
            buffer.append("|");
            buffer.append("(?i)(" + schemes[i] + "://)" + endpattern + "(([;]" + endpattern + ")*)" + suffixPattern);

            if (i < schemes.length - 1) {
                // Add the OR operator before another scheme pattern
                buffer.append("|");
            }
        }

        return buffer.toString();
    }

    /**
     * Integer division truncates toward zero. For example, 1,572,864 bytes (1.5 MiB) gives 1, and
     * anything under 1,048,576 gives 0.
     */
    public static long bytesToMegabytes(final long bytes) {
        return bytes / (1024 * 1024);
    }

    /**
     * File.length() is 0 for a missing path, so a missing file reports 0 MB rather than failing.
     */
    public static long fileSizeInMegabytes(final String path) {
        return bytesToMegabytes(new File(path).length());
    }

    /**
     * Passes no extras, so the empty-URI and blocked-URI checks of the three-argument overload
     * still apply.
     */
    public static void startChatByUri(final Context context, final String uri) {
        ChatUtils.startChatByUri(context, uri, null);
    }

    /**
     * When federation is off, nothing happens and nothing is shown. The XMPP_FEDERATED extra is
     * only read by createChatIntent in its dual-pane branch. Otherwise it reaches the chat
     * activity through putExtras. This path skips the isBlockedUri check that startChatByUri
     * makes.
     */
    public static void startXmppChatByEmail(final Context context, final String email) {
        Logger.debug(Logger.LoggerModule.IM, ChatUtils.class, "startXmppChatByEmail", "Email:" + email);
        if (!isFederationEnabled()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("XMPP_FEDERATED", true);
        if (!TextUtils.isEmpty(email)) {
            Intent intent = ChatUtils.createChatIntent(context, email, bundle);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * The contact's UUID is used as the chat target in place of its URI. It still goes through the
     * empty and blocked checks.
     */
    public static void startChatByUuid(final Context context, final Contact contact) {
        ChatUtils.startChatByUri(context, contact.getUUID(), null);
    }

    /**
     * A single contact opens a chat directly. With several, their URIs prefill StartChatActivity
     * so the user can confirm, and no group is created here. A null or empty list does nothing.
     */
    public static void startChatWithContacts(final Activity activity, final List<Contact> participants) {
        if (JabberUtils.isListEmpty(participants)) {
            return;
        }

        if (participants.size() == 1) {
            startChat(activity, participants.get(0));
        } else {
            ArrayList<String> uris = new ArrayList<>(participants.size());
            for (Contact contact : participants) {
                uris.add(contact.getUri());
            }
            ChatUtils.startChatWithDefaultContacts(activity, uris);
        }
    }

    /**
     * With several contacts, this creates a group chat after the blocked-contacts dialog instead
     * of opening the picker. The extras may carry a room name and invite text.
     */
    public static void startChatWithContacts(final Activity activity, List<Contact> participants, final Bundle extras) {
        if (JabberUtils.isListEmpty(participants)) {
            return;
        }

        if (participants.size() == 1) {
            startChat(activity, participants.get(0), extras);
        } else {
            ChatUtils.startGroupChatWithContacts(activity, participants, extras);
        }
    }

    /**
     * The number of contacts reaching startChatWithContacts is whatever getContactsByUris returns
     * for these URIs. That count decides between a single chat and a group chat.
     */
    public static void startChatWithUris(final Activity activity, final List<String> uris, final Bundle extras) {
        List<Contact> participants = ContactUtils.getContactsByUris(uris);
        ChatUtils.startChatWithContacts(activity, participants, extras);
    }

    public static void startChat(final Context context, final Contact contact) {
        startChat(context, contact, null);
    }

    /**
     * The contact must be non-null, because its URI is read before any check.
     */
    public static void startChat(final Context context, final Contact contact, final Bundle extras) {
        ChatUtils.startChatByUri(context, contact.getUri(), extras);
    }

    /**
     * The order matters. An empty URI is ignored first. A URI blocked by the restricted-list
     * policy shows the limited-chat dialog and starts nothing. Only after those checks is an
     * intent built and started.
     */
    public static void startChatByUri(final Context context, final String uri, final Bundle extras) {
        Logger.debug(Logger.LoggerModule.IM, ChatUtils.class, "startChatByUri","Uri : %s", uri);
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        if (ChatUtils.isBlockedUri(uri)) {
            ChatUtils.showLimitedChatDialog(context);
            return;
        }
        Intent intent = ChatUtils.createChatIntent(context, uri, extras);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static Intent createChatIntentForUri(final Context context, final String uri) {
        return createChatIntent(context, uri, null);
    }

    /**
     * Returns null for an empty URI. Otherwise it builds a home-screen intent, used when an
     * activity is reachable, the layout is dual-pane and the caller is not already the chat
     * activity, or else a chat-activity intent. Both carry TO_CHAT_URI.
     */
    public static Intent createChatIntent(final Context context, final String uri, final Bundle extras) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Intent uriData;

        // In dual pane the chat opens as a pane of HomeActivity2. A caller that is already
        // ChatActivity keeps using ChatActivity.
        if (ActivityFinder.findActivity(context) != null && DynamicUIUtil.isDualPane(context)
                && !(context instanceof ChatActivity)) {
            // Show the chat through the Home activity
            uriData = new Intent(context, HomeActivity2.class);
            boolean isXmpp = false;

            // KEY_I_MENU picks the home screen's initial menu, with 9 as the fallback. The first
            // matching rule wins: 3 when isFirstFeatureEnabled is on, 11 for an active persistent
            // group chat, then any value already in extras.
            int initialMenuOption = 9;
            final IMConversation conversationUri = JcfServiceManager.getInstance().getImServiceManager()
                    .getInstantMessageManager().findActiveConversation(uri);
            if (ChatUtils.isFirstFeatureEnabled()) {
                initialMenuOption = 3;

                // XMPP_FEDERATED is only copied when federation is enabled and the caller set the
                // key. When the key is absent, isXmpp stays false.
                if (ChatUtils.isFederationEnabled() && extras != null && extras.containsKey("XMPP_FEDERATED")) {
                    isXmpp = extras.getBoolean("XMPP_FEDERATED", false);
                }
            } else if (conversationUri != null && conversationUri.getType() == IMConversationType.PERSISTENT_GROUP_CHAT) {
                // The active conversation is found by the same URI. A persistent group chat needs
                // menu 11 even when the caller asked for another menu.
                initialMenuOption = 11;
            } else if (extras != null && extras.containsKey("KEY_I_MENU")) {
                initialMenuOption = extras.getInt("KEY_I_MENU");
            }

            uriData.putExtra("KEY_I_MENU", initialMenuOption);
            uriData.putExtra("XMPP_FEDERATED", isXmpp);
        } else {
            uriData = new Intent(context, ChatActivity.class);
        }

        // putExtras runs after this line, so any matching key in extras, including TO_CHAT_URI,
        // KEY_I_MENU or XMPP_FEDERATED, replaces the value written here.
        uriData.putExtra("TO_CHAT_URI", uri);
        // setFlags replaces all flags, so it must come before the NEW_TASK addFlags below.
        uriData.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // No activity means a non-activity context such as the application. Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from one.
        if (ActivityFinder.findActivity(context) == null) {
            uriData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (extras != null) {
            uriData.putExtras(extras);
        }

        return uriData;
    }

    /**
     * Follows the same flag rule as createChatIntent: clear-top always, and a new task when no
     * activity backs the context.
     */
    public static Intent createHomeIntent(final Context context) {
        Intent uriData = new Intent(context, HomeActivity2.class);
        uriData.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (ActivityFinder.findActivity(context) == null) {
            uriData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return uriData;
    }

    @Deprecated
    public static File getUniqueFile(final File initial) {
        // The loop ends only when a name is free. Every candidate after the first is placed in the
        // legacy received directory, whatever directory the initial file was in.
        File file = initial;
        while (file.exists()) {
            final String[] parts = file.getName().split("\\.");

            String ext = null;
            String name;
            int i = 1;
            // The extension is the text after the last dot. "report.v2.pdf" splits into name
            // "report.v2" and extension "pdf". A name with a leading dot such as ".cfg" gives an
            // empty name and the extension "cfg", so the candidate is "(1).cfg".
            if (parts.length > 1) {
                ext = parts[parts.length - 1];
                name = file.getName().substring(0, file.getName().length() - ext.length() - 1);
            } else {
                name = parts[0];
            }

            // A name already ending in "(n)" is bumped to n+1. For example, "photo(3).jpg" becomes
            // "photo(4).jpg" and "photo.jpg" becomes "photo(1).jpg".
            if (name.matches(".*\\([0-9]+\\)$")) {
                // Name already indexed
                try {
                    // Digits too large for an int, such as "(99999999999)", throw
                    // NumberFormatException. In that case i stays 1 and the suffix is kept, giving
                    // "photo(99999999999)(1).jpg".
                    i = 1 + Integer.parseInt(name.substring(name.lastIndexOf('(') + 1, name.lastIndexOf(')')));
                    name = name.substring(0, name.lastIndexOf('('));
                } catch (NumberFormatException e) {
                    // This means name contains '(\\d+)' but it's not an index, so ignore
                }
            }

            final StringBuilder builder = new StringBuilder();
            builder.append(name);
            builder.append('(');
            builder.append(i);
            builder.append(')');

            if (ext != null) {
                builder.append('.');
                builder.append(ext);
            }

            file = new File(JabberFilesManager.getInstance().getLegacyReceivedDir(), builder.toString());
        }

        return file;
    }

    /**
     * The group's URI is passed under the "uri" key to the add-participants screen.
     */
    public static void startAddParticipants(final Activity context, final String groupUri) {
        ContextCompat.startActivity(context, new Intent(context, AddParticipantsActivity.class).putExtra("uri", groupUri),
                null);
    }

    /**
     * Null contacts are skipped, so the prefilled list can be shorter than users. A null or empty
     * list starts nothing.
     */
    public static void startBroadcastMessage(final Activity context, final List<Contact> users) {
        if (!JabberUtils.isListEmpty(users)) {
            ArrayList<String> defaultContacts = new ArrayList<>(users.size());
            for (final Contact contact : users) {
                if (contact != null) {
                    defaultContacts.add(contact.getUri());
                }
            }
            Intent intent = new Intent(context, BroadcastMessageActivity.class);
            intent.putExtra("DefaultContacts", defaultContacts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            ContextCompat.startActivity(context, intent, null);
        }
    }

    /**
     * Connecting and Reconnecting both count as CONNECTING. A policy-disabled connection counts as
     * DISCONNECTED. Null or any other status gives UNKNOWN.
     */
    public static IMPConnectionState toConnectionState(final ServerConnectionStatus status) {
        if (ServerConnectionStatus.Connected == status) {
            return IMPConnectionState.CONNECTED;
        } else if ((ServerConnectionStatus.Connecting == status) || (ServerConnectionStatus.Reconnecting == status)) {
            return IMPConnectionState.CONNECTING;
        } else if ((ServerConnectionStatus.Disconnected == status) || (ServerConnectionStatus.DisabledByMRAPolicy == status)) {
            return IMPConnectionState.DISCONNECTED;
        }
        return IMPConnectionState.UNKNOWN;
    }

    /**
     * Only the first remote participant is used, so for a group conversation this returns one
     * arbitrary member's contact. The conv argument itself must be non-null.
     */
    public static Contact getIMConversationContact(final IMConversation conv) {
        return getFirstRemoteContact(conv.getConversationInstance());
    }

    /**
     * Null-safe at every step: a null conversation, participant list or first participant all give
     * null.
     */
    public static Contact getConversationContact(final InstantMessageConversation conv) {
        return getFirstRemoteContact(conv);
    }

    public static int getPresenceType(final Contact contact) {
        return com.cisco.jabber.utils.ContactUtils.getPresenceIconRes(contact);
    }

    /**
     * The URI is resolved to a contact first. The icon for an unresolved contact is whatever
     * getPresenceIconRes returns for that lookup result.
     */
    public static int getPresenceTypeByUri(final String uri) {
        return com.cisco.jabber.utils.ContactUtils.getPresenceIconRes(ContactUtils.getContactByUri(uri));
    }

    /**
     * The contact's own initials win and are upper-cased. Without them, an empty sender or a
     * sender equal to the display name gives "". Otherwise the first character of the trimmed
     * sender is used: "  xyz" gives "X". If the first two characters form a surrogate pair, such
     * as an emoji, both are kept unchanged. If lookupName returns null or empty, that value is
     * returned as is, so callers can get null. The contact must be non-null.
     */
    public static String getContactInitials(final Contact contact, final String fromAddress) {
        String initials;
        if (contact.getContactInitials().isEmpty()) {
            if (TextUtils.isEmpty(fromAddress) || TextUtils.equals(contact.getDisplayName(), fromAddress)) {
                initials = "";
            } else {
                String tempName = lookupName(fromAddress);
                if (TextUtils.isEmpty(tempName)) {
                    return tempName;
                }

                tempName = fromAddress.trim();
                if (TextUtils.isEmpty(tempName)) {
                    return "";
                }
                // Check if the tempName starts with Unicode Surrogate Pair.
                // If yes, take 2 chars from the tempName
                final char[] chars = tempName.toCharArray();
                if (chars.length >=2 && Character.isSurrogatePair(chars[0], chars[1])) {
                    // For characters able to represent in 2 chars
                    initials = tempName.substring(0, 2);
                } else {
                    // Else take 1 char and make it upper case
                    initials = tempName.substring(0, 1).toUpperCase(Locale.getDefault());;
                }
            }
        } else {
            initials = contact.getContactInitials().toUpperCase(Locale.getDefault());
        }

        return initials;
    }

    /**
     * Returns the contact of the first remote participant, or null when there is none.
     */
    private static Contact getFirstRemoteContact(final InstantMessageConversation conv) {
        if (conv != null) {
            final InstantMessageParticipantVector allParticipants = conv.getRemoteParticipants();
            if (allParticipants != null) {
                if (allParticipants.size() > 0) {
                    final InstantMessageParticipant otherParticipant = allParticipants.get(0);
                    if (otherParticipant != null) {
                        return otherParticipant.getContact();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as lookupName. Both return the display name, or the URI when no name is found.
     */
    public static String resolveName(final String from) {
        return ContactUtils.getDisplayNameOrUri(from);
    }

    public static String lookupName(final String address) {
        return ContactUtils.getDisplayNameOrUri(address);
    }

    /**
     * The fallback order is display name, directory display name, first name, then e-mail address.
     * Only a null contact is guaranteed to give "", because the e-mail address itself may be
     * empty.
     */
    public static String getDisplayName(final Contact contact) {
        if (contact == null) {
            return "";
        }
        String displayName;
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            displayName = contact.getDisplayName();
        } else {
            displayName = contact.getDisplayNameFromDirectory();
        }
        if (TextUtils.isEmpty(displayName)) {
            // Fall back to the first name, then the e-mail address
            return !TextUtils.isEmpty(contact.getFirstName()) ? contact.getFirstName() : contact.getEmailAddress();
        }
        return displayName;
    }

    /**
     * Null when the system service has no health information yet. toConnectionState maps that null
     * to UNKNOWN.
     */
    public static ServerConnectionStatus getServerConnectionStatus() {
        ServerConnectionStatus info = null;
        final ServerHealthInformation health = JcfServiceManager.getInstance().getSystemServiceManager().getServerHealthInformation();
        if (health != null) {
            info = health.getConnectionStatus();
        }
        return info;
    }

    /**
     * The conversation's title is preferred, with the subject as fallback. If both are empty, the
     * empty subject is returned.
     */
    public static String getConversationTitle(@NonNull final IMConversation conversation) {
        String title = conversation.getTitle();
        if (TextUtils.isEmpty(title)) {
            // Conversation does not have Title, show Description instead
            title = conversation.getConversationInstance().getSubject();
        }
        return title;
    }

    /**
     * Checks if the given range of the spannable already holds phone link spans.
     *
     * @return True if spannable contains links.
     */
    private static boolean hasLinkSpanInRange(Spannable spannable, int start, int end) {
        // Both bounds are clamped into [0, length]. For example, on a 50-character text, start -3
        // becomes 0 and end 200 becomes 50. This keeps getSpans within valid positions.
        start = Math.min(Math.max(start, 0), spannable.length());
        end = Math.min(Math.max(end, 0), spannable.length());

        final Spannable output = new SpannableString(spannable);

        PhoneSpan[] phoneSpans = output.getSpans(start, end, PhoneSpan.class);

        PhoneCallClickListener[] phoneSpans2 = output.getSpans(start, end, PhoneCallClickListener.class);

        // Only phone-type spans count. An existing web or email span in the range does not make
        // linkify skip a match.
        return phoneSpans.length > 0 || phoneSpans2.length > 0;
    }

    /**
     * A URI is blocked only when the contact list is restricted and there is no active
     * conversation with it. An ongoing chat can always be reopened.
     */
    private static boolean isBlockedUri(final String uri) {
        final boolean isLimitedContactListEnabled = PolicyUtils.isContactListRestricted();
        final IMConversation imConversation = JcfServiceManager.getInstance().getImServiceManager()
                .getInstantMessageManager().findActiveConversation(uri);
        return (imConversation == null) && isLimitedContactListEnabled;
    }

    /**
     * Duplicates by URI are dropped and the first occurrence is kept, so URIs [a, b, a] give [a,
     * b]. Each check is a linear scan, so the cost grows with the square of the count.
     * TextUtils.equals treats two null URIs as equal, so only one contact without a URI is kept.
     */
    public static List<Contact> toUniqueContactList(final ContactVector participants) {
        final int count = (int)participants.size();

        List<Contact> contacts = new ArrayList<>(count + 1);
        for (int i = 0; i < count ; ++i) {
            final Contact contact = participants.get(i);
            if (!containsContactUri(contact.getUri(), contacts)) {
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Null-safe comparison: a null uri matches a contact whose URI is also null.
     */
    public static boolean containsContactUri(final String uri, final List<Contact> list) {
        for (final Contact contact : list) {
            if (TextUtils.equals(uri, contact.getUri())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null gives false. Any encryption type other than TLS_AND_END2END, including TLS alone, also
     * gives false.
     */
    public static boolean isEndToEndEncrypted(final IMConversation conversation) {
        return (conversation != null) && (conversation.getEncryptionType() == EncryptionType.TLS_AND_END2END);
    }

    /**
     * The persistent-chat manager computes the room's participants with the added contacts and the
     * remaining contacts excluding them. Both lists are sent as the room's new affiliations.
     */
    public static void updateContactLists(final String roomUri, final List<Contact> participants) {
        final List<Contact> participantsWithMe = PersistentChatManager.getInstance().getParticipantsWithAdded(roomUri, participants);
        List<Contact> otherContacts = PersistentChatManager.getInstance().getOtherContactsExcluding(roomUri, participantsWithMe);

        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                .updateRoomAffiliations(roomUri, participantsWithMe, otherContacts);
    }

    /**
     * The contacts kept are the room's contacts excluding newParticipants. The room's banned users
     * go in the second list, which stays empty when the room is unknown.
     */
    public static void updateRoomContacts(final String roomUri, final List<Contact> newParticipants) {
        List<Contact> otherContacts = PersistentChatManager.getInstance().getRoomContactsExcluding(roomUri, newParticipants);
        final ChatRoomViewModel room = PersistentChatManager.getInstance().getRoomByUri(roomUri);
        final List<Contact> bannedContacts = new ArrayList<>();
        if (room != null) {
            bannedContacts.addAll(room.getBannedUsers());
        }

        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                .updateRoomAffiliations(roomUri, otherContacts, bannedContacts);
    }

    /**
     * Either IM and presence or the telephony service being connected counts. So this can be true
     * while isConnecting is also true.
     */
    public static boolean isConnected() {
        return (IMPConnectionState.CONNECTED == JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState()) ||
                (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isConnected());
    }

    /**
     * Only the IM and presence state is checked here, unlike isConnected.
     */
    public static boolean isConnecting() {
        return IMPConnectionState.CONNECTING == JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState();
    }

    public static boolean isDisconnected() {
        final IMPConnectionState connectionState = JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState();
        return IMPConnectionState.DISCONNECTED == connectionState;
    }

    /**
     * Returns true when not connected, whether or not a toast was shown. A null context only
     * suppresses the toast. The message changes when softphone is disabled.
     */
    public static boolean checkNotConnectedAndToast(final Context context) {
        final boolean notconnected = !isConnected();

        if (notconnected && context != null) {
            CharSequence toastText = context.getText(R.string.reconnecting_action_not_available);
            if (!JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isSoftphoneEnabled()) {
                toastText = context.getText(R.string.reconnecting_contact_action_not_available);
            }
            final Toast toast = ToastHelper.makeWarningToastFromText(context, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
        return notconnected;
    }

    /**
     * Clear-top reuses an existing start-chat screen in the task and delivers the new "uri" to it.
     */
    public static void startChatActivity(final Activity context, final String contactUri) {
        Intent intent = new Intent(context, StartChatActivity.class);
        intent.putExtra("uri", contactUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * The group chat is only created from the listener. That listener runs right away when nobody
     * is blocked, after OK when some are blocked, and never when all are blocked.
     */
    public static void startGroupChat(final Activity context, final String conversationUri,
                                        final List<Contact> participants, final Bundle extras) {
        showBlockedContactsDialog(context, participants, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                GroupChatLauncher launcher = new GroupChatLauncher(context, participants, conversationUri, extras);
                // Participants are added to the existing conversation by its URI, using the
                // default invitation text. The full participants list is converted when the
                // listener runs.
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().addParticipantsToGroupChat(launcher,
                                conversationUri, ChatUtils.toContactVector(participants), getDefaultInviteText());
            }
        });
    }

    /**
     * Creates a new group chat directly, without the blocked-contacts dialog, using the given room
     * name and the default invitation text.
     */
    public static void startGroupChatWithRoom(final Activity context, final String roomName,
                                        final List<Contact> participants, final Bundle extras) {
        GroupChatLauncher launcher = new GroupChatLauncher(context, participants, extras);
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().createGroupChat(launcher,
                ChatUtils.toContactVector(participants), roomName, getDefaultInviteText());
    }

    /**
     * True only for the policy that blocks both directions. A policy that blocks one direction
     * gives false here.
     */
    public static boolean isUploadAndDownloadBlocked() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getFileControlPolicy()
                == FileControlPolicy.UploadAndDownloadBlocked;
    }

    public static boolean isFirstFeatureEnabled() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade().isSparkMessagingMode();
    }

    public static boolean isFederationEnabled() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade().isSparkFeatureEnabled(SparkFeature.XmppFederation);
    }
    /**
     * Conversations are spaces in Teams mode.
     */
    public static boolean isSpacesEnabled() {
        return ChatSettings.isTeamsMode();
    }

    /**
     * True when there is no activity to act on, or it is finishing or destroyed.
     */
    public static boolean isActivityUnavailable(final Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void startXmppChat(final Activity context) {
        ContextCompat.startActivity(context, new Intent(context, StartXmppChatActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), null);
    }

    /**
     * A null vector gives an empty list. Each entry's position in the vector is passed as its
     * index. The display name is passed for both name arguments.
     */
    public static List<FileTransferInfo> toFileTransferInfos(final AdvancedFileInfoVector infosVector) {
        int size = 0;
        if (infosVector != null) {
            size = (int)infosVector.size();
        }
        final List<FileTransferInfo> fileInfoList = new ArrayList<>(size);

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                final AdvancedFileInfo info = infosVector.get(i);
                final FileTransferInfo fileTransferInfo = new FileTransferInfo(
                            info.getDisplayName(), info.getHasThumbnail(), info.getId(), info.getDisplayName(), info.getLocalPath(),
                            info.getTotalBytes(), info.getTransferPercent(), i, info.getState(), info.getType(),
                            info.getFileTransferMode(),  info.getFileTransferError());

                // A thumbnail is built for every entry, even when getHasThumbnail is false. The
                // thumbnail state set here tells later code whether to use it.
                fileTransferInfo.setThumbnailState(info.getThumbnailState());
                final ThumbnailInfo thumbnailInfo = info.getThumbnail();
                final Image imgInfo = thumbnailInfo.getImgInfo();
                fileTransferInfo.updateThumbnailInfo(
                        new FileThumbnail(
                                thumbnailInfo.getWidth(),
                                thumbnailInfo.getHeight(),
                                new ImageDataHolder(imgInfo)
                        )
                );
                fileInfoList.add(fileTransferInfo);
            }
        }

        return fileInfoList;
    }

    /**
     * The participant list is an activity nested in the fragment class. It gets the room under
     * "conversation_uri".
     */
    public static void startParticipantList(final Context context, String roomUri) {
        final Intent intent = new Intent(context, GroupChatParticipantListFragment.GroupChatParticipantListActivity.class);
        intent.putExtra("conversation_uri", roomUri);
        context.startActivity(intent);
    }

    /**
     * Closing the dialog goes to home with menu 9. When the caller is a CrossLaunchActivity, that
     * activity also finishes so it does not stay behind the home screen.
     */
    private static void showLimitedChatDialog(final Context context) {
        final DialogInterface.OnClickListener onDismissListener =  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Navigator.showHomeWithMenu(context, 9);
                if (context instanceof CrossLaunchActivity) ((Activity) context).finish();
            }
        };

        // Touching outside does not dismiss the dialog, so a tap outside does not skip the
        // listener.
        DialogUtils.showMessageWithListener(context, context.getString(R.string.cross_launch_error_dialog_title_chat),
                context.getString(R.string.cross_launch_message_limited_chat), onDismissListener)
                .setCanceledOnTouchOutside(false);
    }

    /**
     * Decides whether okListener runs. With all participants blocked, or under a restricted list
     * with restricted plus blocked counts equal to the total, only a failure message appears. For
     * example, with 3 participants, 1 restricted and 2 blocked, nothing starts. An empty list also
     * meets the first rule, since 0 equals 0.
     */
    private static void showBlockedContactsDialog(final Activity context,
            final List<Contact> participants, final DialogInterface.OnClickListener okListener) {
        final boolean isContactListRestricted = PolicyUtils.isContactListRestricted();
        final List<Contact> specialParticipants = ContactUtils.getRestrictedContacts(participants);
        final List<Contact> blockedParticipants = ContactUtils.filterBlockedContacts(participants);

        if (blockedParticipants.size() == participants.size() ||
            (isContactListRestricted
                 && (specialParticipants.size() + blockedParticipants.size()) == participants.size())) {
            DialogUtils.showMessage(context, context.getString(R.string.start_chat_notification_failure_title),
                context.getString(R.string.start_chat_notification_all_offline));
        } else if (blockedParticipants.size() > 0) {
            // Blocked names are joined one per line after the message text. okListener runs only
            // when the user presses OK.
            final String blockedList = ContactUtils.joinDisplayNames(blockedParticipants, "\n");
            final String message = context.getString(R.string.start_chat_notification_block_message) + blockedList;

            DialogUtils.showTwoButtonDialog(context, context.getString(R.string.start_chat_notification_block_title),
                    message, R.string.ok, okListener, null);
        } else {
            // With nobody blocked, okListener is called directly with a null dialog, so listeners
            // must not use that argument.
            okListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Adds participants to an existing conversation by URI without the blocked-contacts dialog. It
     * calls addParticipantsToConversation, not the group-chat variant.
     */
    public static void startGroupChatWithUri(final Activity context, final String uri,
                     final List<Contact> participants, final Bundle extras) {
        GroupChatLauncher launcher = new GroupChatLauncher(context, participants, uri, extras);
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().addParticipantsToConversation(launcher, uri,
                ChatUtils.toContactVector(participants), getDefaultInviteText());
    }

    private static void startGroupChatWithContacts(final Activity context,
                     final List<Contact> participants, final Bundle extras) {
        showBlockedContactsDialog(context, participants, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                GroupChatLauncher launcher = new GroupChatLauncher(context, participants, extras);
                // Room name and invite text come from extras, each with a default when absent or
                // blank.
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().createGroupChat(launcher,
                        ChatUtils.toContactVector(participants),
                        getRoomNameFromBundle(extras), getInviteTextFromBundle(extras));
            }
        });
    }

    /**
     * The picker receives the URIs under "DefaultContacts" so they appear preselected.
     */
    public static void startChatWithDefaultContacts(final Activity context, final ArrayList<String> defaultContacts) {
        Intent intent = new Intent(context, StartChatActivity.class);
        intent.putStringArrayListExtra("DefaultContacts", defaultContacts);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * Trimmed text from extras is used. Null extras, a missing key or whitespace only, such as "
     * ", fall back to the default invitation text.
     */
    private static String getInviteTextFromBundle(final Bundle extras) {
        String text = null;
        if (extras != null) {
            text = extras.getString("group_chat_invite_text");
            if (text != null) {
                text = text.trim();
            }
        }
        return TextUtils.isEmpty(text) ? getDefaultInviteText() : text;
    }

    /**
     * Follows the same trim and fallback rule as the invite text, using the default topic text.
     */
    private static String getRoomNameFromBundle(final Bundle extras) {
        String text = null;
        if (extras != null) {
            text = extras.getString("group_chat_room_name");
            if (text != null) {
                text = text.trim();
            }
        }
        return TextUtils.isEmpty(text) ? getDefaultRoomName() : text;
    }

    private static String getDefaultInviteText() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getDefaultInvitationText();
    }

    public static String getDefaultRoomName() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getDefaultTopicText();
    }

    /**
     * Counts the contact holders in the buddy list as the contact manager reports them.
     */
    public static int getCount() {
        return JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().getContactHolders().size();
    }

    /**
     * Always appends "(1)" before the last extension: "a.b.txt" becomes "a.b(1).txt" and "notes"
     * becomes "notes(1)". It does not check whether that path exists. The result is in the
     * received-files directory, whatever the source's directory.
     */
    public static String getUniqueCopyPath(String toBeTransferredPath) {
        final String absolutePath;
        final File file = new File(toBeTransferredPath);
        final String originalName = file.getName();

        final String[] parts = originalName.split("\\.");

        final String copiedFileName;
        if (parts.length > 1) {
            final String ext = parts[parts.length - 1];
            final String name = originalName.substring(0, originalName.length() - ext.length() - 1);
            copiedFileName = name + "(1)." + ext;
        } else {
            copiedFileName = parts[0] + "(1)";
        }
        File copiedFile = new File(JabberFilesManager.getInstance().getReceivedFilesDirFile(), copiedFileName);
        absolutePath = copiedFile.getAbsolutePath();

        return absolutePath;
    }

    /**
     * True only when both opens and the transfer finished without exception and both channels
     * closed cleanly. A close failure turns an earlier success into false.
     */
    @Deprecated
    public static boolean copyFileWithChannels(File from, File to) {
        FileChannel src = null;
        FileChannel dst = null;
        boolean copied = false;

        try {
            src = new FileInputStream(from).getChannel();
            dst = new FileOutputStream(to).getChannel();
            // A single transferFrom call is given the source's size at this moment.
            dst.transferFrom(src, 0, src.size());
            copied = true;
        } catch (FileNotFoundException e) {
            Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "FileNotFoundException : %s", e);
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "IOException : %s", e);
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
                Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "IOException : %s", e);
                copied = false;
            }
        }
        return copied;
    }

    /**
     * The destination is opened through MAMContentResolverManagement in "rw" mode and the source
     * through the same manager. A null descriptor or stream returns false before any channel
     * exists, so the finally block has nothing to close.
     */
    public static boolean copyFileUsingChannel(Context context, Uri source, Uri dest) {
        FileChannel src = null;
        FileChannel dst = null;
        boolean copied = false;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            AssetFileDescriptor assetFileDescriptor = MAMContentResolverManagement.openAssetFileDescriptor(contentResolver, dest, "rw");
            if (assetFileDescriptor == null) {
                Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "Open File Descriptor failed");
                return false;
            }
            FileOutputStream outputStream = assetFileDescriptor.createOutputStream();
            // The channel comes from FileInputStream, so the resolver must return a file-backed
            // stream for the source.
            FileInputStream inputStream = (FileInputStream)MAMContentResolverManagement.openInputStream(contentResolver, source);

            if (outputStream == null || inputStream == null) {
                Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "Create file stream failed");
                return false;
            }

            src = inputStream.getChannel();
            dst = outputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            copied = true;
        } catch (FileNotFoundException e) {
            Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "FileNotFoundException : %s", e);
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "IOException : %s", e);
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
                Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "CopyFileUsingChannel", "IOException : %s", e);
                copied = false;
            }
        }
        return copied;
    }

    /**
     * Files are copied one by one and the method stops at the first failure, returning false.
     * Files already copied stay where they are. No files at all gives true.
     */
    public static boolean copyFilesToDownloads(final File... files) {
        for (File file : files) {
            ElapsedTimer.getInstance().start("copy file");
            // On Android 10 and later each file becomes a new Downloads media entry. Earlier
            // versions copy into the legacy received folder under a free name.
            if (SdkLevels.isAtLeastQ) {
                Uri destUri = FileUtils.createMediaUri(JabberApplication.getApplication(), ContentType.Downloads, file.getName());
                if (destUri == null) {
                    Logger.error(Logger.LoggerModule.JABBER, ChatUtils.class, "saveToLocal", "destUri is null");
                    return false;
                }
                Uri sourceUri = Uri.parse("file://" + file.getPath());

                if (!ChatUtils.copyFileUsingChannel(JabberApplication.getApplication(), sourceUri, destUri)) {
                    return false;
                }
            } else {
                File target = getUniqueFile(new File(JabberFilesManager.getInstance().getLegacyReceivedDir(), file.getName()));
                if (!copyFileWithChannels(file, target)) {
                    return false;
                }
            }

            // The timer is only stopped after a successful copy. A failed file leaves its "copy
            // file" timing open.
            ElapsedTimer.getInstance().stop("copy file", "end file lenth = " + formatFileSize(file.length()));
        }

        return true;
    }

    /**
     * Order is preserved. A null list throws, because the loop iterates it directly.
     */
    public static ContactVector toContactVector(final List<Contact> participants) {
        final ContactVector vector = new ContactVector();
        for (Contact contact : participants) {
            vector.add(contact);
        }
        return vector;
    }

    public static StringVector toStringVector(final List<String> values) {
        final StringVector vector = new StringVector();
        for (String value : values) {
            vector.add(value);
        }
        return vector;
    }

    /**
     * isConnected is checked first, so a connected telephony service shows "connected" even while
     * IM is connecting.
     */
    public static String getAccountStatusText(final Context context) {
        final String text;
        if (isConnected()) {
            text = context.getString(R.string.general_connected);
        } else if (isConnecting()) {
            text = context.getString(R.string.telephony_setting_connection_status_connecting);
        } else {
            text = context.getString(R.string.vvm_disconnected);
        }
        Logger.debug(Logger.LoggerModule.PRESENCE, ChatUtils.class, "getAccountStatusText()", "PresenceText: " + text);
        return text;
    }

    public static String getGroupChatInviteText() {
        return JabberApplication.getApplication().getString(R.string.group_chat_invite_notification_content);
    }

    /**
     * Chooses between two notification strings depending on whether the invite is of the CMR kind.
     */
    public static String getInviteNotificationText(boolean isCmrInvite) {
        return isCmrInvite ? JabberApplication.getApplication().getString(R.string.cmr_invite_notification_content)
                             : JabberApplication.getApplication().getString(R.string.bridge_invite_notification_content);
    }

    /**
     * Passes run in the order phone, web, email, callable URI, IM URI. All matchers read the
     * input, and the output copy has the same text, so offsets line up. Each later pass removes
     * the overlapping span kinds it outranks. Skip checks read the input, so only spans that
     * existed before the call cause a skip.
     */
    public static Spannable linkifyAll(final Spannable content) {
        final Spannable output = new SpannableString(content);

        Matcher matcher;

        matcher = Patterns.EMAIL_ADDRESS.matcher(content);
        final Matcher webMatcher = Patterns.WEB_URL.matcher(content);
        final Matcher phoneMatcher = PHONE_PATTERN.matcher(content);
        final Matcher callableMatcher = CALLABLE_PATTERN.matcher(content);
        final Matcher imUriMatcher = IM_URI_PATTERN.matcher(content);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getDefaultCountryCode();

        while (phoneMatcher.find()) {
            final String address = phoneMatcher.group();
            final int start = phoneMatcher.start();
            final int end = phoneMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Only the digits of the string returned by stripAfterComma are counted.
            String phoneNumber = JabberUtils.stripAfterComma(address);
            // Strip all non-digit characters
            final String cleanedPhoneNumber = phoneNumber.replaceAll("\\D+", "");
            // limit numbers to the range of 4-15 digits
            if (cleanedPhoneNumber.length() < 4 || cleanedPhoneNumber.length() > 15) {
                // Fewer than 4 or more than 15 digits gives no link: "1.2.3" (3 digits) is skipped
                // and "12-34" is linked.
                continue;
            }

            final PhoneSpan span = new PhoneSpan(address, false);
            // Inclusive-exclusive means text typed at the start joins the link, while text typed
            // at the end does not.
            output.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        while (webMatcher.find()) {
            final String url = webMatcher.group();
            final int start = webMatcher.start();
            final int end = webMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Image spans inside a URL are removed so its characters show as text under the link.
            final ImageSpan[] imageSpans = output.getSpans(start, end, ImageSpan.class);
            for (ImageSpan span : imageSpans) {
                output.removeSpan(span);
            }

            // Remove phones, as web links have higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);

            // Create web link span & decorate the text
            final WebLinkSpan webLinkSpan = new WebLinkSpan(url);
            output.setSpan(webLinkSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // An email inside a URL replaces the web link and any phone span that overlaps it.
        while (matcher.find()) {
            final String address = matcher.group();
            final int start = matcher.start();
            final int end = matcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Remove spans, as email has a higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final EmailSpan span        = new EmailSpan(address);
            output.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Call URIs outrank phone, email and web spans. They get a PhoneSpan created with true,
        // which is distinct from the plain number spans of the first pass.
        while (callableMatcher.find()) {
            final String sipUri = callableMatcher.group();
            final int start = callableMatcher.start();
            final int end = callableMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Remove phone, email & url spans, as SIP has a higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);
            removeSpansOfType(output, start, end, EmailSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final PhoneSpan uriSpan = new PhoneSpan(sipUri, true);
            output.setSpan(uriSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        while (imUriMatcher.find()) {
            final String imUri = imUriMatcher.group();
            final int start = imUriMatcher.start();
            final int end = imUriMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // IM URIs replace email and web spans only. An overlapping PhoneSpan, including one
            // set by the callable pass, stays in place.
            removeSpansOfType(output, start, end, EmailSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final UriSpan uriSpan = new UriSpan(imUri);
            output.setSpan(uriSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return output;
    }

    /**
     * Same as linkifyAll without the plain-number pass. The order here is web, email, IM URI, then
     * callable URI last, so a call URI overrides email and web spans but leaves an overlapping
     * UriSpan in place.
     */
    public static Spannable linkifyWithoutPhones(final Spannable content) {
        final Spannable output = new SpannableString(content);

        Matcher matcher;

        matcher = Patterns.EMAIL_ADDRESS.matcher(content);
        final Matcher webMatcher = Patterns.WEB_URL.matcher(content);
        final Matcher imUriMatcher = IM_URI_PATTERN.matcher(content);
        final Matcher callableMatcher = CALLABLE_PATTERN.matcher(content);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getDefaultCountryCode();

        while (webMatcher.find()) {
            final String url = webMatcher.group();
            final int start = webMatcher.start();
            final int end = webMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            final ImageSpan[] imageSpans = output.getSpans(start, end, ImageSpan.class);
            for (ImageSpan span : imageSpans) {
                output.removeSpan(span);
            }

            // Remove phones, as web links have higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);

            // Create web link span & decorate the text
            final WebLinkSpan webLinkSpan = new WebLinkSpan(url);
            output.setSpan(webLinkSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        while (matcher.find()) {
            final String address = matcher.group();
            final int start = matcher.start();
            final int end = matcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Remove spans, as email has a higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final EmailSpan span        = new EmailSpan(address);
            output.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        while (imUriMatcher.find()) {
            final String imUri = imUriMatcher.group();
            final int start = imUriMatcher.start();
            final int end = imUriMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Remove email & url spans, as IM links have higher priority
            removeSpansOfType(output, start, end, EmailSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final UriSpan uriSpan = new UriSpan(imUri);
            output.setSpan(uriSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // This pass can still remove PhoneSpans that were already on the input text.
        while (callableMatcher.find()) {
            final String sipUri = callableMatcher.group();
            final int start = callableMatcher.start();
            final int end = callableMatcher.end();

            if (MentionSpanUtils.hasMentionInRange(content, start, end)) {
                continue;
            }
            if (hasLinkSpanInRange(content, start, end)) {
                continue; // Already has span
            }

            // Remove phone, email & url spans, as SIP has a higher priority
            removeSpansOfType(output, start, end, PhoneSpan.class);
            removeSpansOfType(output, start, end, EmailSpan.class);
            removeSpansOfType(output, start, end, WebLinkSpan.class);

            final PhoneSpan uriSpan = new PhoneSpan(sipUri, true);
            output.setSpan(uriSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return output;
    }

    /**
     * getSpans returns every span of that type overlapping the range. A span reaching past start
     * or end is removed whole.
     */
    private static void removeSpansOfType(final Spannable content, final int start, final int end,
            Class<? extends ClickableSpan> type) {
        final ClickableSpan[] phoneSpans = content.getSpans(start, end, type);
        for (ClickableSpan span : phoneSpans) {
            content.removeSpan(span);
        }
    }

    /**
     * Zero or negative gives "0 B". Otherwise the unit is the floor of the base-1024 logarithm,
     * and the value keeps at most one decimal with grouping separators.
     */
    public static String formatFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "DB", "NB"};
        // For example, 1536 gives log ratio ≈1.06, so unit 1 and 1536/1024 = "1.5 KB". 1023 gives
        // unit 0, so "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /** Whether messaging goes through the teams service (spaces) rather than classic chat. */
    public static boolean isTeamsMode() {
        return ChatSettings.isTeamsMode();
    }

    /** A missing context, or an activity that is finishing, can no longer show anything. */
    public static boolean isContextInvalid(final Context context) {
        // Unlike isActivityUnavailable, a destroyed activity that is not finishing counts as
        // valid. Any non-activity context is also valid.
        return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** Search is restricted when the device's address book may not be searched. */
    public static boolean isRestrictedSearch() {
        return JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isLocalSearchRestricted();
    }

    /**
     * Colour comes from the contact delegate for this contact. The String overload computes it
     * from a name.
     */
    public static int getInitialsColor(final Contact contact) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().getContactInitialsColor(contact);
    }

    public static boolean isPhoneOnlyMode() {
        return JcfServiceManager.getInstance().getLifeCycleManager().isPhoneMode();
    }

    /** Chat is available unless the IM config turns it off. */
    public static boolean isChatAvailable() {
        return JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
    }

    /** A policy that limits the user to the contact list restricts what the UI offers. */
    public static boolean isRestrictedMode() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRestricted();
    }

    /** Only the IM and presence connection counts here, not the call service. */
    public static boolean isImpConnected() {
        return IMPConnectionState.CONNECTED == JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState();
    }

    /** Contact requests do not exist in teams mode, so their settings are not offered. */
    public static boolean isChatRequestDisabled() {
        return isTeamsMode();
    }

    /** Whether system messages such as the user's own leave event are shown in the chat. */
    public static boolean isAllMessagesShown() {
        // The default passed for an unset "ShowAllMessages" is false.
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("ShowAllMessages", false);
    }

    /** Whether the phone service signs in without the credentials stored on the device. */
    public static boolean shouldSkipStoredCredentials() {
        // The default passed for an unset "SkipStoredCredentials" is false.
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("SkipStoredCredentials", false);
    }

    /** Whether a new chat is matched to an existing conversation with the same contacts. */
    public static boolean isContactMatchingEnabled() {
        // Contact matching is on by default: true is passed for an unset "EnableContactMatching".
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("EnableContactMatching", true);
    }

    /**
     * Room initials come from the contact delegate's room rule, not from getContactInitials.
     */
    public static String getInitials(final String name) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().getRoomInitials(name);
    }

    public static int getInitialsColor(final String name) {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().getInitialsColorForName(name);
    }

    public static int getDefaultAvatarColor() {
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().getBackgroundColor();
    }

    /** The whole text in black, for the dark-text setting. */
    public static Spannable withDarkText(final Spannable content) {
        // Changes the given spannable in place and returns the same object. The
        // inclusive-inclusive span also colours text later inserted at either edge.
        content.setSpan(new ForegroundColorSpan(Color.BLACK), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return content;
    }

    /** The text keeps the view's own color. */
    public static Spannable withLightText(final Spannable content) {
        // Returns the same instance unchanged. No colour span is added, so earlier spans stay.
        return content;
    }
}

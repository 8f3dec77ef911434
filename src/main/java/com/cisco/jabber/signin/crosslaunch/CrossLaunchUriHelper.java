/*
 * Parses chat links into a contact list and message fields, and starts a chat from them when the
 * service layer is not yet ready. For imto links the target is the last path segment; for other
 * schemes it is the authority, read after normalizeUri rewrites opaque URIs into hierarchical form
 * so that getAuthority and getQuery return values. Targets are lower-cased and split on semicolons
 * into distinct valid email addresses. The query must begin with the word message, followed by
 * semicolon-separated key=value pairs, of which only subject and body are kept.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CrossLaunchUriHelper
{
    @Nullable
    private static String getTargetFromUri(@Nullable Uri url)
    {
        if (url == null)
        {
            return null;
        }
        String target;

        // The imto branch reads the path segment straight from the given URI without normalizing;
        // every other scheme goes through getAuthorityTarget.
        if ("imto".equalsIgnoreCase(url.getScheme()))
        {
            final String segment = url.getLastPathSegment();
            target = segment == null ? null : segment.trim();
        }
        else
        {
            target = getAuthorityTarget(url);
        }
        return target;
    }

    @Nullable
    private static String getAuthorityTarget(@Nullable Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        uri = normalizeUri(uri);
        String auth = uri.getAuthority();
        if (TextUtils.isEmpty(auth))
        {
            return null;
        }
        return auth.trim();
    }

    /**
     * Always returns a list, possibly empty, because splitContacts handles a null target.
     */
    static List<String> parseContactUris(@Nullable final Uri uri)
    {
        return splitContacts(getTargetFromUri(uri), ";");
    }

    private static List<String> splitContacts(@Nullable final String contacts, @NonNull final String splitter)
    {
        final List<String> contactsList = new ArrayList<>();
        if (TextUtils.isEmpty(contacts))
        {
            return contactsList;
        }

        // A fixed locale keeps the case mapping the same on every device, and lower-casing makes
        // the duplicate check case-insensitive.
        final String lowercaseString = contacts.toLowerCase(Locale.US);
        if (lowercaseString.contains(splitter))
        {
            final String[] numbers = TextUtils.split(lowercaseString, splitter);
            for (final String number : numbers)
            {
                final String trimmed = number.trim();
                if (!TextUtils.isEmpty(trimmed) && !trimmed.contains(" ") && JabberUtils.isValidEmail(trimmed) && !contactsList.contains(trimmed) && !ContactUtils.isSelf(trimmed))
                {
                    contactsList.add(trimmed);
                }
            }
        }
        else if (JabberUtils.isValidEmail(lowercaseString))
        {
            contactsList.add(lowercaseString);
        }
        return contactsList;
    }

    static String getMessageField(final Uri uri, final String fieldKey)
    {
        final Bundle messageInfo = getMessageBundle(uri);
        if (messageInfo != null)
        {
            return messageInfo.getString(fieldKey);
        }
        return null;
    }

    @Nullable
    private static Bundle getMessageBundle(@Nullable final Uri uri)
    {
        final String queryString = getQueryString(uri);
        return parseMessageBundle(queryString);
    }

    /**
     * Example: "message;subject=Hi;body=See you" gives subject "Hi" and body "See you".
     * "subject=Hi" alone returns null because it has no semicolon, and "foo;message" returns null
     * because its first piece is not message. Other keys are ignored, and a repeated key keeps its
     * last value.
     */
    private static Bundle parseMessageBundle(final String queryString)
    {
        if (TextUtils.isEmpty(queryString))
        {
            return null;
        }
        if (queryString.contains("message") && queryString.contains(";"))
        {
            final String[] msgInfo = TextUtils.split(queryString, ";");
            if (!TextUtils.equals(msgInfo[0].trim(), "message"))
            {
                return null;
            }
            final Bundle info = new Bundle();
            for (int i = 1; i < msgInfo.length; i++)
            {
                if (msgInfo[i].contains("="))
                {
                    // Only the text between the first and second '=' becomes the value, so
                    // "subject=a=b" yields "a", and "subject=" yields an empty string.
                    final String[] piece = TextUtils.split(msgInfo[i], "=");
                    if (msgInfo.length > 1)
                    {
                        final String key = piece[0].trim();
                        switch (key)
                        {
                            case "subject":
                                info.putString("subject", piece[1].trim());
                                break;
                            case "body":
                                info.putString("body", piece[1].trim());
                                break;
                        }
                    }
                }
            }
            return info;
        }
        return null;
    }

    @Nullable
    private static String getQueryString(@Nullable Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        // An opaque link (im:bob@example.com?message;subject=Hi) has its query read as for the target.
        final String queryString = normalizeUri(uri).getQuery();
        return TextUtils.isEmpty(queryString) ? null : queryString.trim();
    }

    static Uri normalizeUri(@Nullable Uri uri)
    {
        if (uri == null)
        {
            return null;
        }

        if (uri.isOpaque())
        {
            String uriStr = uri.toString();
            uri = Uri.parse(uri.getScheme() + "://" + uriStr.substring(uriStr.indexOf(":") + 1));
        }
        return uri;
    }

    /**
     * One contact opens a chat with the subject pre-filled and KEY_CONVERT_EMAIL_TO_CONTACT set.
     * Several contacts use the subject as the group room name and the body as the pre-filled
     * message. A field missing from the query is stored as null.
     */
    public static void launchChatFromUri(final Activity activity, final Uri data)
    {
        final List<String> contacts = CrossLaunchUriHelper.parseContactUris(data);
        if (JabberUtils.isListEmpty(contacts))
        {
            return;
        }

        final Bundle bundle = new Bundle();
        if (contacts.size() == 1)
        {
            final String subject = CrossLaunchUriHelper.getMessageField(data, "subject");
            bundle.putString("PRE_INPUT_MESSAGE", subject);
            bundle.putBoolean("KEY_CONVERT_EMAIL_TO_CONTACT", true);
        }
        else
        {
            final String subject = CrossLaunchUriHelper.getMessageField(data, "subject");
            final String body = CrossLaunchUriHelper.getMessageField(data, "body");
            bundle.putString("group_chat_room_name", subject);
            bundle.putString("PRE_INPUT_MESSAGE", body);
        }
        ChatUtils.startChatWithUris(activity, contacts, bundle);
    }
}

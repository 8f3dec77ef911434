package com.cisco.jabber.utils;

import android.text.Spannable;
import android.text.util.Linkify;

/**
 * How chat message text is shown: as HTML or as plain text with links.
 */
public final class IMPUtils {

    private IMPUtils() {
    }

    /** Messages of the teams service come as HTML; classic chat messages as plain text. */
    public static boolean isHtmlEnabled() {
        return ChatSettings.isTeamsMode();
    }

    /** Turns the phone numbers in the text, and nothing else, into link spans. */
    public static Spannable applyPhoneNumberSpans(Spannable text) {
        Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
        return text;
    }
}

/*
 * Scans calendar event text for meeting details (a start/join/meet URL, a meeting number, a
 * password, a host key, a j.php/e.php link and a SIP URI) and packs them into a WebExInfo.
 * parseWebExInfo is the entry point and hands straight to buildWebExInfo. That method tries the
 * URL and number extractors first, and runs the remaining extractors only if one of them succeeds.
 * Label matching uses both fixed English phrases and localized strings read through
 * JabberApplication, and a label resource that cannot be found makes its lookup give up rather
 * than throw. All members are static and share no mutable state.
 */
package com.cisco.jabber.calendar;

import android.content.res.Resources;
import android.provider.CalendarContract;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebExMeetingInfoParser {
    /**
     * Column projection for calendar instances; the constants below read it by position, so
     * reordering entries changes which column each constant names.
     */
    private final static String[] eventColumns = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.ORGANIZER,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.RRULE
    };
    /**
     * Attendee column projection, read by position in the same way by the attendee constants.
     */
    private final static String attendeeColumns[] = new String[]{
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_EMAIL
    };
    private final static String eventIdColumn = eventColumns[0];
    private final static String beginColumn = eventColumns[1];
    private final static String endColumn = eventColumns[2];
    private final static String titleColumn = eventColumns[3];
    private final static String descriptionColumn = eventColumns[4];
    private final static String organizerColumn = eventColumns[5];
    private final static String eventLocationColumn = eventColumns[6];
    private final static String rruleColumn = eventColumns[7];
    private final static String attendeeNameColumn = attendeeColumns[0];
    private final static String attendeeRelationshipColumn = attendeeColumns[1];
    private final static String attendeeEmailColumn = attendeeColumns[2];

    private static boolean containsMeetingNumberLabel(String text) {
        // Pattern.quote makes the English label a literal, and CASE_INSENSITIVE lets "Meeting
        // Number" match too.
        Pattern pattern = Pattern.compile(Pattern.quote("meeting number"), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    private static boolean containsMeetingPasswordLabel(String text) {
        Pattern pattern = Pattern.compile(Pattern.quote("meeting password"), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    private static String extractSipUri(String inputString) {
        if (inputString == null) {
            return null;
        }

        String regexp = "(sip:(//)?)([a-zA-Z0-9._%+-]+)@((([a-zA-Z0-9_]+)\\.)?)((webex|cisco)\\.com)";
        String result = null;
        final Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        final Matcher m = p.matcher(inputString);
        if (m.find()) {
            String sipStringWithoutPotentialProtocol = m.group().substring(m.group(1).length());
            if (sipStringWithoutPotentialProtocol != null && sipStringWithoutPotentialProtocol.length() > 0) {
                result = sipStringWithoutPotentialProtocol;
            }
        }

        return result;
    }

    private static String extractDomain(String meetingLink) {
        if (meetingLink == null) {
            return null;
        }

        // Lower-casing serves only the scheme test; the unchanged input is what gets matched, so
        // the host keeps its original case.
        String urlTemp = meetingLink.toLowerCase(Locale.getDefault());
        if (!urlTemp.startsWith("https://") && !urlTemp.startsWith("http://")) {
            urlTemp = "https://" + meetingLink;
        } else {
            urlTemp = meetingLink;
        }

        final Pattern p = Pattern.compile("(?<=://).+?(?=/)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        final Matcher m = p.matcher(urlTemp);
        if (m.find()) {
            return m.group();
        }

        return null;
    }

    /**
     * Reads the value that follows "label:" for a localized label, e.g. text with the label
     * followed by ": Ab12 more" gives "Ab12"; it returns null for null text and "" when the
     * resource is missing, the label is one character or less, or no value follows.
     */
    private static String extractFieldValue(final String text, final int stringResource) {
        if (text == null) {
            return null;
        }

        String field;
        try {
            // The label comes from app resources, so the result depends on the device locale.
            field = JabberApplication.getApplication().getString(stringResource);
        } catch (Resources.NotFoundException e) {
            return "";
        }
        String textToGetField = "";
        if (field.length() > 1) {
            int indexOfField = indexOfIgnoreCase(text, field);
            if (indexOfField != -1) {
                // Takes the label as it is spelled in the text, so the case-sensitive lookbehind
                // below matches that exact casing even though CASE_INSENSITIVE is also set.
                textToGetField = text.substring(indexOfField, indexOfField + field.length());
            }
        }

        if (textToGetField.length() == 0) {
            return "";
        }

        // this pattern will match XXXX in meeting password: XXXX
        String regex = "(?<=" + textToGetField + ":)(\\s*)\\w+(?=\\s*)";
        // \w+ stops at the first non-word character, so a value such as "a!b" is returned as "a".
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final Matcher m = pattern.matcher(text);

        if (m.find()) {
            return m.group().trim();
        }

        return "";
    }

    /**
     * Fallback used when findMeetingNumber finds nothing: it checks lines that contain the English
     * "meeting number" label and returns the first number-shaped run after the line's first colon,
     * with spaces removed.
     */
    private static String parseMeetingNumberLine(String text) {
        if (!containsMeetingNumberLabel(text)) {
            return null;
        }

        String[] lines = text.split("\\r?\\n");

        for (String line : lines) {
            Pattern pattern = Pattern.compile(Pattern.quote("meeting number"), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                // Only words[1], the text between the first and second colon, is searched, and a
                // line with no colon is skipped.
                String[] words = line.split(":");
                if (words.length >= 2) {
                    String afterColon = words[1];

                    // get only numbers from case "meeting number: 008 115 508" or "meeting number: 0081155080"
                    // if there are several numbers in one line, get the first one
                    pattern = Pattern.compile("\\d{3}\\s{1,}\\d{3}\\s{1,}\\d{3,4}|\\d{9,10}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
                    matcher = pattern.matcher(afterColon);
                    if (matcher.find()) {
                        // E.g. "Meeting number: 008 115 508" gives "008115508".
                        return matcher.group().replace(" ", "").trim();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds each 3-3-3/4 spaced or 9-10 digit run and accepts the first whose preceding context
     * passes isMeetingNumberText, returning it without spaces; null when none qualifies.
     */
    private static String findMeetingNumber(String text) {
        if (text == null) {
            return null;
        }

        String numericCandidate = null;

        String regex = "\\d{3}\\s{1,}\\d{3}\\s{1,}\\d{3,4}|\\d{9,10}";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int index = matcher.start();
            int startIndex = 0;
            int endIndex = 0;
            // Context window: a number starting at index 50 is judged by text[20,50); one at index
            // 10 by text[0,9), which leaves out the character just before it; one at index 0 has
            // an empty context and therefore never qualifies.
            if (index > 30) {
                startIndex = index - 30;
                endIndex = index;
            } else if (index == 0) {
                startIndex = 0;
                endIndex = 0;
            } else {
                startIndex = 0;
                endIndex = index - 1;
            }
            String substring = text.substring(startIndex, endIndex);

            if (isMeetingNumberText(substring)) {
                numericCandidate = matcher.group();
                break;
            }
        }

        if (numericCandidate != null) {
            numericCandidate = numericCandidate.replace(" ", "");
        }

        return numericCandidate;
    }

    /**
     * Fallback for the password: on the first line holding "meeting password" it returns the
     * trimmed text between the first and second colon, so a password that contains ":" is cut at
     * it.
     */
    private static String extractMeetingPassword(String text) {
        if (!containsMeetingPasswordLabel(text)) {
            return null;
        }

        String meetingPassword = null;
        String[] lines = text.split("\\r?\\n");

        for (String line : lines) {
            Pattern pattern = Pattern.compile(Pattern.quote("meeting password"), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String[] words = line.split(":");
                // split drops trailing empty strings, so a line such as "Meeting password:" with
                // nothing after the colon also ends up here and yields null.
                if (words.length < 2) {
                    return null; // no password
                }

                meetingPassword = words[1].trim();
                break;
            }
        }

        return meetingPassword;
    }

    private static String extractMeetingLink(String text) {
        if (text == null) {
            return null;
        }


        String regex = "(https?://)?([\\da-z\\.\\-]+)((webex\\.com){1})((\\.[a-z]{2}){0,1})" +
                "/[\\da-z\\-]+/(j\\.php\\?|e\\.php\\?)([\\da-z\\.\\-\\=&%]+)";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    /**
     * Matches webex.com URLs whose first path segment is start, join or meet, e.g.
     * "site.webex.com/meet/room1"; the tail after that segment may be empty.
     */
    private static String extractStartOrJoinUrl(String text) {
        if (text == null) {
            return null;
        }

        String regex = "(https?://)?([\\da-z\\.-]+)((webex\\.com){1})((\\.[a-z]{2}){0,1})" +
                "/(start|join|meet)/[A-Za-z0-9_.\\.-]*";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();

        }

        return null;
    }

    /**
     * The third argument becomes buildWebExInfo's location and is used only as a fallback source
     * for the start/join URL.
     */
    static WebExInfo parseWebExInfo(String confName, String text, String organizer) {
        return buildWebExInfo(confName, text, organizer);
    }

    private static int indexOfIgnoreCase(CharSequence str, CharSequence searchStr) {
        return indexOfIgnoreCase(str, searchStr, 0);
    }

    /**
     * Case-insensitive indexOf that returns -1 for null input and treats a negative start as 0;
     * with a 10-char text and a 3-char search, endLimit is 8, so starts 0 to 7 are tried.
     */
    private static int indexOfIgnoreCase(CharSequence str, CharSequence searchStr, int startPos) {
        if (str == null || searchStr == null) {
            return -1;
        }

        if (startPos < 0) {
            startPos = 0;
        }

        int endLimit = (str.length() - searchStr.length()) + 1;

        if (startPos > endLimit) {
            return -1;
        }

        // An empty search string is found at startPos, as with String.indexOf.
        if (searchStr.length() == 0) {
            return startPos;
        }

        for (int i = startPos; i < endLimit; i++) {
            if (regionMatches2(str, true, i, searchStr, 0, searchStr.length())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Decides whether the text before a number marks it as a meeting number: a localized "meeting
     * number" label always does, and an "access code" label does unless an event or session number
     * label also appears.
     */
    private static boolean isMeetingNumberText(String text) {
        if (text == null) {
            return false;
        }

        String meetingNumberString = null;
        try {
            meetingNumberString = JabberApplication.getApplication().getString(R.string.MEETINGINFO_MEETING_NUMBER);
        } catch (Resources.NotFoundException e) {
            // Without the meeting number label resource no context can qualify, so every candidate
            // is rejected.
            return false;
        }
        // "meeting number" text was found
        if (indexOfIgnoreCase(text, meetingNumberString) != -1) {
            return true;
        }

        String accessCodeString = null;
        try {
            accessCodeString = JabberApplication.getApplication().getString(R.string.MEETINGINFO_ACCESS_CODE);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        // "access code" text was found
        if (indexOfIgnoreCase(text, accessCodeString) != -1) {
            // check if "event number" or "session number" is in the same line.
            // In this case the text can't be meetingNumberText
            String eventNumberString = null;
            try {
                eventNumberString = JabberApplication.getApplication().getString(R.string.MEETINGDETAILS_EVENT_NUMBER);
            } catch (Resources.NotFoundException e) {
                // A missing event or session label only skips that exclusion and does not reject
                // the text.
                eventNumberString = null;
            }

            if (eventNumberString != null) {
                if (indexOfIgnoreCase(text, eventNumberString) != -1) {
                    return false;
                }
            }

            String sessionNumberString = null;
            try {
                sessionNumberString = JabberApplication.getApplication().getString(R.string.MEETINGDETAILS_SESSION_NUMBER);
            } catch (Resources.NotFoundException e) {
                sessionNumberString = null;
            }

            if (sessionNumberString != null) {
                return indexOfIgnoreCase(text, sessionNumberString) == -1;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns null unless a start/join URL or a j.php/e.php link is found, so null text always
     * gives null because every extractor is driven by text.
     */
    private static WebExInfo buildWebExInfo(String confName, String text, String location) {
        WebExInfo retv = null;

        String meetingNumber = null;
        String meetingUrl = null;
        String meetingPassword = null;
        String hostCode = null;
        String meetingLink = null;
        String cmrUrl = null;

        if (null != confName || null != text) {
            if (null != text) {
                // text2 turns full-width colons (U+FF1A) into ':', removes one whitespace before
                // any colon and turns " - " into ": ", so labels line up with extractFieldValue's
                // "label:" lookbehind; the other extractors still read the raw text.
                final String text2 = text.replace('\uff1a', ':').replaceAll("\\s?:", ":").replaceAll(" - ", ": ");

                // URL search order is event text, then location, then conference name.
                meetingUrl = extractStartOrJoinUrl(text);
                if (null == meetingUrl) {
                    meetingUrl = extractStartOrJoinUrl(location);
                }
                if (null == meetingUrl) {
                    meetingUrl = extractStartOrJoinUrl(confName);
                }

                meetingNumber = findMeetingNumber(text);
                if (null == meetingNumber || meetingNumber.equals("")) {
                    meetingNumber = parseMeetingNumberLine(text);
                }

                // Password, host key, link and SIP URI are read only when a meeting number or a
                // start/join URL exists.
                if ((null != meetingNumber && meetingNumber.length() >= 1) || null != meetingUrl) {
                    meetingPassword = extractFieldValue(
                            text2,
                            R.string.MEETINGINFO_MEETING_PASSWORD2
                    );
                    // When the localized label finds nothing, fall back to the English-label line
                    // parser.
                    if (meetingPassword == null || meetingPassword.equals("")) {
                        meetingPassword = extractMeetingPassword(text);
                    }
                    hostCode = extractFieldValue(
                            text2,
                            R.string.MEETINGINFO_HOST_KEY
                    );
                    meetingLink = extractMeetingLink(text);
                    cmrUrl = extractSipUri(text);
                }
            }
        }

        if (null == meetingUrl && null == meetingLink) {
            return null;
        }

        retv = new WebExInfo();

        // do not add meeting number if it is empty
        if (null != meetingNumber && meetingNumber.length() > 1) {
            // Candidates hold 9 or 10 digits, which fits in a long; leading zeros are lost, so
            // "008115508" is stored as 8115508.
            retv.meetingNumber = Long.parseLong(meetingNumber.replaceAll("\\s", ""));
        }
        // Only passwords of 1 to 19 characters are kept and flag requestPassword.
        if (null != meetingPassword && meetingPassword.length() > 0 && meetingPassword.length() < 20) {
            retv.requestPassword = true;
            retv.password = meetingPassword;
        }
        if (null != hostCode && hostCode.length() > 0) {
            retv.hostCode = hostCode;
        }
        if (null != cmrUrl) {
            retv.cmrUrl = cmrUrl;
        }

        String url = null;
        // A start/join URL takes precedence over a j.php/e.php link for meetingUrl and domainName.
        if (null != meetingUrl && meetingUrl.length() > 0) {
            url = meetingUrl;
        } else if (null != meetingLink && meetingLink.length() > 0) {
            url = meetingLink;
        }

        if (null != url && url.length() > 0) {
            retv.meetingUrl = url;

            String domain = extractDomain(url);
            if (null != domain && domain.length() > 0) {
                retv.domainName = domain;
            }
        }

        // Having no meeting number is what marks the result as a personal meeting room.
        if (null == meetingNumber || meetingNumber.length() <= 0) {
            retv.isPersonalMeetingRoom = true;
        }

        if (null != confName) {
            retv.confName = confName;
        }
        return retv;
    }

    /**
     * Region comparison used by indexOfIgnoreCase: two Strings go to String.regionMatches, while
     * other CharSequences are compared char by char and return false for negative offsets or
     * length, or for a region that runs past either end.
     */
    private static boolean regionMatches2(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring, int start, int length) {
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        } else {
            int index1 = thisStart;
            int index2 = start;

            int tmpLen = length;
            int srcLen = cs.length() - thisStart;
            int otherLen = substring.length() - start;
            if (thisStart >= 0 && start >= 0 && length >= 0) {
                if (srcLen < length) {
                    return false;
                }

                if (otherLen < length) {
                    return false;
                }

                while (tmpLen-- > 0) {
                    char c1 = cs.charAt(index1++);
                    char c2 = substring.charAt(index2++);
                    if (c1 != c2) {
                        if (!ignoreCase) {
                            return false;
                        }

                        char u1 = Character.toUpperCase(c1);
                        char u2 = Character.toUpperCase(c2);
                        // Characters count as equal if they match after upper-casing or after
                        // lower-casing, the same rule String.regionMatches uses for ignoreCase.
                        if (u1 != u2 && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        }

        return true;
    }
}

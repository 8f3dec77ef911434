/*
 * Converts chat mentions between contact spans in text, HTML span markup, and xmpp: hyperlinks.
 * spannedToHtml writes ContactSpanInfo spans as span tags with an xmpp: href. parseMentionHtml and
 * renderMentionsAsHtml rewrite incoming span markup as anchors, which Html.fromHtml turns into
 * URLSpans. convertXmppLinksToMentions, styleContactLinks and highlightSelfLinks then swap those
 * URLSpans for colored or bold spans. While composing, isTypingMention, insertMention and
 * removeStaleMentions keep mention spans in step with the typed text.
 */
package com.cisco.jabber.utils;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.EditText;

import androidx.annotation.ColorInt;

import app.chat.ui.ContactColorSpan;
import app.chat.ui.ContactSpanInfo;
import app.chat.ui.ContactStyleSpan;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MentionSpanUtils
{
    private static final Pattern mentionStartPattern = Pattern.compile("^\\W@.*");
    /**
     * Groups 1 and 5 are the opening and closing tag names, 2 the mention URI, 3 any whitespace
     * and '@' before the name, and 4 the display name; parseMentionHtml splices around these
     * positions.
     */
    private static final Pattern mentionSpanPattern = Pattern.compile("<(span)[^>]*?cisco_contact_mention=\"(.*?)\".*?>(\\s*@?\\s*)(.*?)</(span)>");
    /**
     * Groups 1 and 4 are the tag names, 2 the xmpp address, and 3 the visible name without
     * surrounding whitespace.
     */
    private static final Pattern linkSpanPattern = Pattern.compile("<(span)[^>]*?href=\"xmpp:(.*?)\">\\s*(.+?)\\s*</(span)>");
    /**
     * Group 1 is the img title attribute value, quoted with single or double quotes.
     */
    private static final Pattern imgTitlePattern = Pattern.compile("<img[^>]+title\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

    public static SpannableStringBuilder convertXmppLinksToMentions(CharSequence text)
    {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        int length = stringBuilder.length();
        // Only links whose URL starts with xmpp: are touched. Such a link span is removed even
        // when no contact matches, leaving plain text; other links are kept.
        for (URLSpan span : stringBuilder.getSpans(0, length, URLSpan.class)) {
            int start = stringBuilder.getSpanStart(span);
            int end = stringBuilder.getSpanEnd(span);
            String xmppAddress = extractXmppAddress(span.getURL());
            if (!TextUtils.isEmpty(xmppAddress)) {
                Contact contact = ContactUtils.getContactByUri(xmppAddress);
                if (contact != null) {
                    ContactColorSpan mentionSpan = new ContactColorSpan(getLinkColor(), contact);
                    stringBuilder.setSpan(mentionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                stringBuilder.removeSpan(span);
            }
        }
        return stringBuilder;
    }

    /**
     * @see {@link MentionSpan}
     */
    public static Spanned renderMentionsAsHtml(CharSequence text)
    {
        String htmlText = text.toString();
        StringBuilder builder = new StringBuilder();
        int copiedTo = 0;

        Matcher mentionsMatcher = linkSpanPattern.matcher(htmlText);
        while (mentionsMatcher.find()) {
            // Copies up to and including the '<' and writes 'a' in place of 'span', so the tag
            // name is swapped while the attributes stay. For <span href="xmpp:a@b">Ann</span> the
            // output is <a href="xmpp:a@b">@Ann </a>.
            builder.append(htmlText, copiedTo, mentionsMatcher.start(1));
            builder.append("a");
            // Match a mention and replace its text with its normal hyperlink analog.
            int start = mentionsMatcher.end(1);
            String displayName = mentionsMatcher.group(3);
            builder.append(htmlText, start, mentionsMatcher.start(3));
            // Writes the trimmed name as '@name ', the same text form isMentionTextIntact expects
            // outside teams mode.
            if (!TextUtils.isEmpty(displayName)) {
                builder.append("@" + displayName.trim() + " ");
            }
            builder.append(htmlText, mentionsMatcher.end(3), mentionsMatcher.start(4));
            builder.append("a");
            // Resumes after the closing tag name, so the final '>' is copied with the next chunk
            // or with the tail.
            copiedTo = mentionsMatcher.end(4);
        }

        if (copiedTo < htmlText.length()) {
            builder.append(htmlText.substring(copiedTo));
        }

        return Html.fromHtml(builder.toString());
    }

    @SuppressWarnings("ConstantConditions")
    public static String spannedToHtml(CharSequence spanned)
    {
        String fullText = spanned.toString();
        SpannableString asSpannable = new SpannableString(spanned);
        StringBuilder stringBuilder = new StringBuilder();
        int copiedTo = 0;

        ContactSpanInfo[] mentionSpans = getMentionSpans(asSpannable, 0, asSpannable.length());
        // Spans come sorted by start, so copiedTo only moves forward. Text between mentions is
        // HTML-escaped, while a span with a display name is replaced by buildMentionHtml output
        // instead of its visible text.
        for (ContactSpanInfo span : mentionSpans) {
            int start = asSpannable.getSpanStart(span);
            int end = asSpannable.getSpanEnd(span);
            String beforeSpan = fullText.substring(copiedTo, start);
            stringBuilder.append(JabberUtils.escapeHtml(beforeSpan));
            // Without a display name, the span's text is kept as escaped plain text and no markup
            // is made for it.
            if (TextUtils.isEmpty(span.getDisplayName())) {
                stringBuilder.append(JabberUtils.escapeHtml(fullText.substring(start, end)));
            } else {
                stringBuilder.append(buildMentionHtml(span.getUri(), span.getDisplayName()));
            }
            copiedTo = end;
        }

        if (copiedTo < fullText.length()) {
            stringBuilder.append(JabberUtils.escapeHtml(fullText.substring(copiedTo)));
        }

        return stringBuilder.toString();
    }

    public static Spanned parseMentionHtml(CharSequence text)
    {
        String htmlText = text.toString();
        final StringBuilder builder = new StringBuilder();
        int copiedTo = 0;

        // Replace images with their title text
        final Matcher imgMatcher = imgTitlePattern.matcher(htmlText);
        // First pass: each img tag that has a title attribute becomes that title text; img tags
        // without a title are left in place.
        while (imgMatcher.find()) {
            builder.append(htmlText, copiedTo, imgMatcher.start());
            copiedTo = imgMatcher.end();
            builder.append(imgMatcher.group(1));
        }
        builder.append(htmlText.substring(copiedTo));
        htmlText = builder.toString();

        // The builder is reused for the second pass, so both it and copiedTo must be reset here.
        copiedTo = 0;
        builder.setLength(0);

        final Matcher mentionsMatcher = mentionSpanPattern.matcher(htmlText);
        while (mentionsMatcher.find()) {
            builder.append(htmlText.substring(copiedTo, mentionsMatcher.start(1)));
            builder.append("a");//anchor tag for html clickable link
            // Match a mention and replace its text with its normal hyperlink analog.
            int start = mentionsMatcher.end(1);
            String uri = mentionsMatcher.group(2).trim();
            // The opening tag becomes '<a href="xmpp:URI"' followed by the original span
            // attributes unchanged.
            builder.append(" href=\"xmpp:" + uri + "\"");
            builder.append(htmlText.substring(start, mentionsMatcher.start(3)));
            String displayName = mentionsMatcher.group(4).trim();
            // An empty name in the markup is filled from the contact store by URI; if the contact
            // is unknown, the link text is just '@ '.
            if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(uri)) {
                //check contact is in contacts manager
                Contact contact = ContactUtils.getContactByUri(uri);
                if (contact != null) {
                    displayName = getContactDisplayName(contact);
                }
            }
            builder.append("@" + displayName + " ");
            // Group 3's whitespace or '@' is skipped because a fresh '@' was written above; this
            // copies the '</' before the closing tag name.
            builder.append(htmlText.substring(mentionsMatcher.end(4), mentionsMatcher.start(5)));
            builder.append("a");//anchor tag for html clickable link
            copiedTo = mentionsMatcher.end(5);
        }

        if (copiedTo < htmlText.length()) {
            builder.append(htmlText.substring(copiedTo));
        }
        return Html.fromHtml(builder.toString());
    }

    private static ContactSpanInfo[] getMentionSpans(CharSequence text, int start, int end)
    {
        final Spannable spannable = new SpannableString(text);
        ContactSpanInfo[] spans = spannable.getSpans(start, end, ContactSpanInfo.class);
        // Sorted by start offset; spannedToHtml relies on this to copy text strictly forward, and
        // removeStaleMentions relies on it to walk spans from last to first.
        Arrays.sort(spans, new Comparator<ContactSpanInfo>() {
            @Override
            public int compare(ContactSpanInfo arg0, ContactSpanInfo arg1)
            {
                return spannable.getSpanStart(arg0) - spannable.getSpanStart(arg1);
            }
        });
        return spans;
    }

    /**
     * Prefers the first name, then the directory display name, then the plain display name; a null
     * contact gives an empty string.
     */
    public static String getContactDisplayName(Contact contact)
    {
        String name = "";
        if (contact != null) {
            name = contact.getFirstName();
            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(contact.getDisplayNameFromDirectory())) {
                    name = contact.getDisplayNameFromDirectory();
                } else {
                    name = contact.getDisplayName();
                }
            }
        }
        return name;
    }

    @ColorInt
    private static int getLinkColor()
    {
        return ResourceUtils.getColor(R.color.link_color);
    }

    private static String buildMentionHtml(String uri, String contactDisplayName)
    {
        // Both the URI and the name are HTML-encoded; String.valueOf turns a null URI into the
        // text "null".
        return "<span href=\"xmpp:" + TextUtils.htmlEncode(String.valueOf(uri)) + "\">"
                + TextUtils.htmlEncode(contactDisplayName) + "</span>";
    }

    public static List<String> getMentionedUris(CharSequence text)
    {
        List<String> mentions = new ArrayList<>();
        // Null or empty text yields an empty list. URIs come in text order, spans without a URI
        // are skipped, and duplicates are kept.
        if (TextUtils.isEmpty(text)) {
            return mentions;
        }
        ContactSpanInfo[] spans = getMentionSpans(text, 0, text.length());
        for (ContactSpanInfo span : spans) {
            String uri = span.getUri();
            if (uri != null) {
                mentions.add(uri);
            }
        }
        return mentions;
    }

    // Clamps to the text bounds; without text the value is returned unchanged
    private static int clampOffset(int value, CharSequence text)
    {
        // For a 5-character text, -3 becomes 0 and 9 becomes 5; with null text the value passes
        // through unchanged.
        if (text != null) {
            if (value < 0) {
                return 0;
            }
            if (value > text.length()) {
                value = text.length();
            }
        }
        return value;
    }

    public static boolean hasMentionInRange(CharSequence text, int start, int end)
    {
        start = clampOffset(start, text);
        end = clampOffset(end, text);
        SpannableString asSpannable = new SpannableString(text);
        ContactSpanInfo[] mentionSpans = asSpannable.getSpans(start, end, ContactSpanInfo.class);
        return mentionSpans.length > 0;
    }

    public static boolean isTypingMention(EditText editText)
    {
        boolean typingMention = false;
        String convertString = editText.getText().toString();
        int currentPosition = editText.getSelectionStart();

        // The cursor must be past at least one character, since the check looks at the character
        // just before it.
        if (currentPosition > 0) {
            // Check for case when cursor is in a middle of the text:
            // "How are you[|]?" and try to enter '@':
            // "How are you@?",
            if (convertString.length() >= currentPosition - 1 && convertString.substring(currentPosition - 1).startsWith("@")) {
                typingMention = true;
                // Located on first symbol: "[|]How are you?"
                if (1 == currentPosition) {
                    typingMention = true;
                    // "How are [|]?" case
                } else if (convertString.length() >= currentPosition - 2) {
                    typingMention = mentionStartPattern.matcher(convertString
                            .substring(currentPosition - 2)).matches();
                }
            }
        }

        return typingMention;
    }

    private static boolean isMentionTextIntact(CharSequence text, int startSpan, int endSpan, String displayName)
    {
        if (displayName == null) {
            return false;
        }
        String mention =
                !ChatUtils.isTeamsMode() ? "@" + displayName + " "
                        : displayName;
        return TextUtils.equals(text.toString().substring(startSpan, endSpan), mention);
    }

    private static String extractXmppAddress(CharSequence link)
    {
        String link2String = link.toString().trim();
        // Returns the address after the five-character xmpp: prefix, or null for any other link.
        return link2String.startsWith("xmpp:") ?
                link2String.substring(5) : null;
    }

    private static String extractSelfAddress(CharSequence link)
    {
        String link2String = link.toString().trim();
        Contact primaryContact = ContactUtils.getCurrentContact();
        // Compared case-insensitively with the current user's xmpp: URI, so a current contact is
        // required; only links to the user's own address pass.
        String primarySelfAddress = "xmpp:" + primaryContact.getUri();
        return link2String.equalsIgnoreCase(primarySelfAddress) ?
                link2String.substring(5) : null;
    }

    public static void removeStaleMentions(EditText editText, boolean mentionJustInserted)
    {
        Editable editable = editText.getText();

        int cursorPosition = editText.getSelectionEnd();
        // Spans are searched up to one past the cursor, clamped to the text length, so a mention
        // ending exactly at the cursor is included.
        int offset = clampOffset(cursorPosition + 1, editable);

        ContactSpanInfo[] mentionSpans = getMentionSpans(editable, 0, offset);

        // Walks from the last span backwards, so deleting a later mention's text does not shift
        // the offsets of spans not yet visited.
        for (int i = mentionSpans.length - 1; i >= 0; i--) {
            ContactSpanInfo span = mentionSpans[i];
            String name = span.getDisplayName();
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);

            // A mention whose text no longer matches loses its span. Its remaining text is also
            // deleted when it ends at the cursor and no mention was just inserted, so one
            // backspace removes the whole broken mention.
            boolean keepMention = isMentionTextIntact(editable, start, end, name);
            if (!keepMention) {
                editable.removeSpan(span);
                // unless a mention was just inserted, a broken mention ending at the cursor is deleted
                if (!mentionJustInserted) {
                    if (cursorPosition == end) {
                        editable.replace(start, end, "");
                    }
                }
            }
        }
    }

    public static Spannable highlightSelfLinks(CharSequence text)
    {
        SpannableString asSpannable = new SpannableString(text);
        int length = asSpannable.length();
        // Every link span is removed. Only links to the current user's own address get
        // link-colored text; all others become plain text.
        for (URLSpan span : asSpannable.getSpans(0, length, URLSpan.class)) {
            int start = asSpannable.getSpanStart(span);
            int end = asSpannable.getSpanEnd(span);
            String uri = extractSelfAddress(span.getURL());
            if (!TextUtils.isEmpty(uri)) {
                ForegroundColorSpan mentionSpan = new ForegroundColorSpan(getLinkColor());
                asSpannable.setSpan(mentionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            asSpannable.removeSpan(span);
        }
        return asSpannable;
    }

    public static Spannable styleContactLinks(CharSequence text, boolean bold)
    {
        SpannableString asSpannable = new SpannableString(text);
        int length = asSpannable.length();
        for (URLSpan span : asSpannable.getSpans(0, length, URLSpan.class)) {
            int start = asSpannable.getSpanStart(span);
            int end = asSpannable.getSpanEnd(span);
            String xmppAddress = extractXmppAddress(span.getURL());
            // xmpp: links become bold or link-colored contact spans with no contact attached;
            // other links are left as they are.
            if (!TextUtils.isEmpty(xmppAddress)) {
                if (bold) {
                    ContactStyleSpan mentionSpan = new ContactStyleSpan(Typeface.BOLD, null);
                    asSpannable.setSpan(mentionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ContactColorSpan mentionSpan =
                            new ContactColorSpan(getLinkColor(), null);
                    asSpannable.setSpan(mentionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                asSpannable.removeSpan(span);
            }
        }
        return asSpannable;
    }

    public static void insertMention(Contact contact, EditText editText)
    {
        if (contact == null || editText == null) {
            return;
        }

        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(editText.getText());

        String mentionText = getContactDisplayName(contact) + " ";
        int start = editText.getSelectionStart();
        int end = start + mentionText.length();
        // insert on cursor position
        spannableStringBuilder.insert(start, mentionText);

        ContactColorSpan mentionSpan = new ContactColorSpan(getLinkColor(), contact);
        // The span starts one character before the insertion point, so it covers the character
        // typed before the name, normally the '@', giving the '@name ' text isMentionTextIntact
        // expects. Both ends are clamped, so at position 0 the span starts at 0.
        spannableStringBuilder.setSpan(mentionSpan, clampOffset(start - 1, spannableStringBuilder),
                clampOffset(end, spannableStringBuilder), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(spannableStringBuilder);
        editText.setSelection(clampOffset(start + mentionText.length(), spannableStringBuilder));
    }

    public static SpannableStringBuilder trimWhitespace(CharSequence cs)
    {
        SpannableStringBuilder trimmed = new SpannableStringBuilder(cs);
        String text = trimmed.toString();
        int trimmedStart = 0;
        int trimmedEnd = 0;

        // Only spaces and newlines are stripped, not tabs, and spans on the kept text survive
        // because the deletes run on the SpannableStringBuilder. Two spaces, "hi", a space and a
        // newline lose two characters at each end, leaving "hi". All-whitespace input becomes
        // empty because the first loop consumes it.
        while (text.length() > 0 && (text.startsWith("\n") || text.startsWith(" "))) {
            text = text.substring(1);
            trimmedStart++;
        }

        while (text.length() > 0 && (text.endsWith("\n") || text.endsWith(" "))) {
            text = text.substring(0, text.length() - 1);
            trimmedEnd++;
        }

        trimmed.delete(0, trimmedStart)
                .delete(trimmed.length() - trimmedEnd, trimmed.length());

        return trimmed;
    }
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.textprocessormodule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the plain text of a message into HTML: it keeps the emoticon definitions and the replacement
 * format of each kind of link the app sets, and ProcessText applies them. In a format, $1 is the
 * target of a link (address, number, uri), $2 the text shown; for emoticons $1 is the name, $2 the
 * image path, $3 the name, $4 the emoticon's text and $5 its size; for contacts $1 is the uri, $2 the
 * type, $3 the name (kept for mentions). A kind whose format is not set stays plain (escaped) text.
 */
public class TextProcessor {
    private static final Pattern URL = Pattern.compile("(?:https?|ftp)://[^\\s<>\"]+|www\\.[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern EMAIL = Pattern.compile("(?:mailto:)?([\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CALL_PROTOCOL = Pattern.compile("(?:tel|sip|sips|callto):[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern IM_PROTOCOL = Pattern.compile("(?:im|xmpp):[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern UNC = Pattern.compile("\\\\\\\\[^\\s\\\\<>\"]+(?:\\\\[^\\s\\\\<>\"]+)*");
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d \\-().]{5,}\\d");
    private static final int MIN_PHONE_DIGITS = 7;

    /** An emoticon as AddEmoticonEx defines it. */
    private static final class EmoticonDefinition {
        final String text;
        final String name;
        final String path;
        final String size;

        EmoticonDefinition(String text, String name, String path, String size) {
            this.text = text;
            this.name = name;
            this.path = path;
            this.size = size;
        }

        boolean isAnimated() {
            return path != null && path.toLowerCase().endsWith(".gif");
        }
    }

    /** A piece of the text that a format replaces. */
    private static final class Match {
        final int start;
        final int end;
        final String html;

        Match(int start, int end, String html) {
            this.start = start;
            this.end = end;
            this.html = html;
        }
    }

    private final Map<String, EmoticonDefinition> emoticons = new LinkedHashMap<>();
    private boolean allowInnerHtmlInFormattedUrl;
    private String urlFormat;
    private String emailFormat;
    private String callProtocolFormat;
    private String imProtocolFormat;
    private String uncLinkProtocolFormat;
    private String phoneNumberFormat;
    private String staticEmoticonFormat;
    private String animatedEmoticonFormat;
    private String contactFormat;

    public TextProcessor() {
    }

    /** Defines an emoticon; a later definition of the same text replaces the earlier one. */
    public synchronized void AddEmoticonEx(String text, String name, String path, String size) {
        if (text == null || text.isEmpty()) {
            return;
        }
        emoticons.put(text, new EmoticonDefinition(text, name, path, size));
    }

    /** When allowed, emoticons in the shown text of a link are replaced as well. */
    public synchronized void SetAllowInnerHTMLInFormattedUrl(boolean allow) {
        allowInnerHtmlInFormattedUrl = allow;
    }

    public synchronized void SetURLReplacementFormat(String format) {
        urlFormat = format;
    }

    public synchronized void SetEmailReplacementFormat(String format) {
        emailFormat = format;
    }

    public synchronized void SetCallProtocolReplacementFormat(String format) {
        callProtocolFormat = format;
    }

    public synchronized void SetIMProtocolReplacementFormat(String format) {
        imProtocolFormat = format;
    }

    public synchronized void SetUNCLinkProtocolReplacementFormat(String format) {
        uncLinkProtocolFormat = format;
    }

    public synchronized void SetPhoneNumberReplacementFormat(String format) {
        phoneNumberFormat = format;
    }

    public synchronized void SetStaticEmoticonReplacementFormat(String format) {
        staticEmoticonFormat = format;
    }

    public synchronized void SetAnimatedEmoticonReplacementFormat(String format) {
        animatedEmoticonFormat = format;
    }

    public synchronized void SetContactReplacementFormat(String format) {
        contactFormat = format;
    }

    /**
     * The plain text as HTML: links, addresses, numbers and emoticons replaced by their formats, the
     * rest escaped. Links are found first, so a link's text is not searched for numbers.
     */
    public synchronized String ProcessText(String text) {
        if (text == null) {
            return "";
        }
        List<Match> matches = new ArrayList<>();
        addLinks(text, URL, urlFormat, matches, 0);
        addLinks(text, EMAIL, emailFormat, matches, 1);
        addLinks(text, CALL_PROTOCOL, callProtocolFormat, matches, 0);
        addLinks(text, IM_PROTOCOL, imProtocolFormat, matches, 0);
        addLinks(text, UNC, uncLinkProtocolFormat, matches, 0);
        addPhoneNumbers(text, matches);
        addEmoticons(text, matches);
        StringBuilder html = new StringBuilder();
        int at = 0;
        for (Match match : matches) {
            html.append(escape(text.substring(at, match.start))).append(match.html);
            at = match.end;
        }
        return html.append(escape(text.substring(at))).toString();
    }

    private void addLinks(String text, Pattern pattern, String format, List<Match> matches, int targetGroup) {
        if (format == null) {
            return;
        }
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            if (free(matches, m.start(), m.end())) {
                String shown = text.substring(m.start(), m.end());
                String shownHtml = allowInnerHtmlInFormattedUrl ? emoticonHtml(shown) : escape(shown);
                add(matches, new Match(m.start(), m.end(), fill(format, escape(m.group(targetGroup)), shownHtml)));
            }
        }
    }

    private void addPhoneNumbers(String text, List<Match> matches) {
        if (phoneNumberFormat == null) {
            return;
        }
        Matcher m = PHONE.matcher(text);
        while (m.find()) {
            String number = m.group();
            if (number.replaceAll("\\D", "").length() >= MIN_PHONE_DIGITS && free(matches, m.start(), m.end())) {
                String dialable = number.replaceAll("[^\\d+]", "");
                add(matches, new Match(m.start(), m.end(), fill(phoneNumberFormat, escape(dialable), escape(number))));
            }
        }
    }

    /** Longest emoticon text first, so ">:(" wins over ":(" at the same place. */
    private void addEmoticons(String text, List<Match> matches) {
        int at = 0;
        while (at < text.length()) {
            EmoticonDefinition found = emoticonAt(text, at);
            if (found != null && format(found) != null && free(matches, at, at + found.text.length())) {
                add(matches, new Match(at, at + found.text.length(), emoticon(found)));
                at += found.text.length();
            } else {
                at++;
            }
        }
    }

    private EmoticonDefinition emoticonAt(String text, int at) {
        EmoticonDefinition found = null;
        for (EmoticonDefinition definition : emoticons.values()) {
            if (text.startsWith(definition.text, at) && (found == null || definition.text.length() > found.text.length())) {
                found = definition;
            }
        }
        return found;
    }

    /** The text with its emoticons replaced and the rest escaped. */
    private String emoticonHtml(String text) {
        StringBuilder html = new StringBuilder();
        int plainStart = 0;
        int at = 0;
        while (at < text.length()) {
            EmoticonDefinition found = emoticonAt(text, at);
            if (found != null && format(found) != null) {
                html.append(escape(text.substring(plainStart, at))).append(emoticon(found));
                at += found.text.length();
                plainStart = at;
            } else {
                at++;
            }
        }
        return html.append(escape(text.substring(plainStart))).toString();
    }

    private String format(EmoticonDefinition definition) {
        return definition.isAnimated() && animatedEmoticonFormat != null ? animatedEmoticonFormat : staticEmoticonFormat;
    }

    private String emoticon(EmoticonDefinition definition) {
        return fill(format(definition), escape(definition.name), escape(definition.path), escape(definition.name),
                escape(definition.text), escape(definition.size));
    }

    private static boolean free(List<Match> matches, int start, int end) {
        for (Match match : matches) {
            if (start < match.end && match.start < end) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the matches in text order. */
    private static void add(List<Match> matches, Match match) {
        int i = 0;
        while (i < matches.size() && matches.get(i).start < match.start) {
            i++;
        }
        matches.add(i, match);
    }

    /** The format with $1, $2, ... replaced by the values; a $ with no value after it stays. */
    private static String fill(String format, String... values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '$' && i + 1 < format.length() && Character.isDigit(format.charAt(i + 1))) {
                int n = format.charAt(i + 1) - '0';
                if (n >= 1 && n <= values.length) {
                    out.append(values[n - 1]);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}

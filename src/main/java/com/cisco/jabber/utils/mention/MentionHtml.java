/*
 * Converts chat HTML into Android spannable text, and converts mention spans back into HTML. On
 * the way in, htmlToSpannable cleans the input against a fixed tag list and parses it with jsoup.
 * It then walks the body tree with appendNode: createSpan picks a span for each element and may
 * first append a block break or list prefix, the children are appended, and applySpan stretches
 * the span over the text they produced. Plain text is auto-linked except under pre, code and a
 * elements. On the way out, spannableToHtml emits only spark-mention tags for person and group
 * mention spans and br for newlines, with all other text HTML-encoded.
 */
package com.cisco.jabber.utils.mention;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import app.ui.emoticons.AccessibilitySpanUtils;
import app.calls.PhoneCallClickListener;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import app.html.HtmlConverter;
import com.cisco.jabber.utils.mention.ColoredMarginSpan;
import com.cisco.jabber.utils.mention.MentionSpan;
import com.cisco.jabber.utils.mention.TextColorSizeSpan;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import org.jsoup.safety.Safelist;

@SuppressWarnings("unused")
public class MentionHtml {
    private final static Safelist whitelist = new Safelist();
    /**
     * Only these tags and attributes survive cleaning. An a href keeps only the listed protocols,
     * and every a gets rel=nofollow added.
     */
    private final static Safelist sanitizerPolicy = Safelist.none()
            .addTags("spark-mention", "a", "b", "strong", "u",
                    "i", "em", "cite", "dfn", "q", "strike", "ol", "ul", "li",
                    "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub",
                    "br", "p", "blockquote", "span")
            .addAttributes("a", "href")
            .addAttributes("blockquote", "class")
            .addAttributes("span", "class")
            .addAttributes("ol", "start")
            .addAttributes("spark-mention", "data-object-type", "data-object-id", "data-group-type")
            .addProtocols("a", "href", "http", "https", "mailto", "tel", "ciscotel")
            .addEnforcedAttribute("a", "rel", "nofollow");

    /**
     * A failure inside Linkify is swallowed, so that text node is appended without links instead
     * of aborting the whole conversion.
     */
    private static void linkifyString(SpannableString spannableString, int type)
    {
        try
        {
            Linkify.addLinks(spannableString, type);
        }
        catch(Exception e){}
    }

    /**
     * Called by spannableToHtml with the full text length. Mentions that end exactly at the end of
     * the text are never visited at their end index by the main loop, so they get their closing
     * tag here.
     */
    private static void appendMentionEnds(Spannable span, StringBuilder builder, int i) {
        final MentionSpan[] mentionSpans = span.getSpans(i, i, MentionSpan.class);
        for (MentionSpan mentionSpan : mentionSpans) {
            builder.append("</spark-mention>");
        }

        final GroupMentionSpan[] groupMentionSpans = span.getSpans(i, i, GroupMentionSpan.class);
        for (GroupMentionSpan groupMentionSpan : groupMentionSpans) {
            builder.append("</spark-mention>");
        }
    }

    /**
     * getSpans(i, i) returns every group span touching position i, so the start and end positions
     * tell opening from closing. The group type value is HTML-encoded before it goes into the
     * attribute.
     */
    private static void appendGroupMentionTags(Spannable span, StringBuilder builder, int i)
    {
        for (GroupMentionSpan groupSpan: span.getSpans(i, i, GroupMentionSpan.class))
        {
            if (span.getSpanStart(groupSpan) == i) {
                builder.append("<spark-mention data-object-type=\"groupMention\" data-group-type=\"");
                builder.append(TextUtils.htmlEncode(groupSpan.getGroupType().getValue()));
                builder.append("\">");
            } else if (span.getSpanEnd(groupSpan) == i) {
                builder.append("</spark-mention>");
            }
        }
    }

    /**
     * Same pattern as the group case. The contact ID is HTML-encoded into data-object-id for spans
     * starting at i, and a closing tag is written for spans ending at i.
     */
    private static void appendPersonMentionTags(Spannable span, StringBuilder builder, int i)
    {
        for (MentionSpan mentionSpan : span.getSpans(i, i, MentionSpan.class))
        {
            if (span.getSpanStart(mentionSpan) == i) {
                builder.append("<spark-mention data-object-type=\"person\" data-object-id=\"");
                builder.append(TextUtils.htmlEncode(mentionSpan.getContactId()));
                builder.append("\">");
            } else if (span.getSpanEnd(mentionSpan) == i) {
                builder.append("</spark-mention>");
            }
        }
    }

    /**
     * Counts the parent's children up to the one with this node's sibling index, text nodes
     * included. For example, the third child of its parent yields 2.
     */
    private  static int indexInParent(Node node) {
        int index = -1;
        for (int i = 0; i<node.parent().childNodeSize(); i++) {
            index +=1;
            if (node.parent().childNode(i).siblingIndex() == node.siblingIndex()) {
                break;
            }
        }

        return index;
    }

    /**
     * Returns the span to lay over the element's content, or null. Text appended here (block
     * breaks, list prefixes, the br newline) lands before the span's start. A person mention takes
     * its nick only when its single child is a text node; otherwise the nick is empty. A group
     * mention whose data-group-type is not recognised gets no span. An a whose href is neither a
     * tel/ciscotel link nor an http, https or mailto link also gets none.
     */
    @SuppressWarnings("unchecked")
    private static Object createSpan(Context context, Node element, SpannableStringBuilder text, boolean checkDNDAlias) {
        final String html = element.nodeName();
        if ("spark-mention".equalsIgnoreCase(html)) {
            if ("person".equals(element.attr("data-object-type"))) {
                String nick = "";
                if (element.childNodeSize() == 1 && element.childNode(0) instanceof TextNode) {
                    TextNode textNode = (TextNode) element.childNode(0);
                    nick = textNode.text();
                }
                return new MentionSpan(context, element.attr("data-object-id"), nick);
            } else if ("groupMention".equals(element.attr("data-object-type"))) {
                GroupMentionSpan.GroupType groupType = GroupMentionSpan.GroupType.fromValue(element.attr("data-group-type"));
                if (groupType != null) {
                    return new GroupMentionSpan(context, groupType, checkDNDAlias);
                }
            }
        } else if ("a".equalsIgnoreCase(html)) {
            String href = element.attr("href");
            if (isTelLink(href)) {
                return new PhoneCallClickListener(href);
            } else if (isWebLink(href)) {
                return new URLSpan(href);
            }
        } else if ("b".equalsIgnoreCase(html) || "strong".equalsIgnoreCase(html)) {
            return new StyleSpan(android.graphics.Typeface.BOLD);
        } else if ("i".equalsIgnoreCase(html) || "em".equalsIgnoreCase(html)
                || "cite".equalsIgnoreCase(html) || "dfn".equalsIgnoreCase(html)
                || "q".equalsIgnoreCase(html)) {
            return new StyleSpan(android.graphics.Typeface.ITALIC);
        } else if ("strike".equalsIgnoreCase(html)) {
            return new StrikethroughSpan();
        } else if ("big".equalsIgnoreCase(html)) {
            return new RelativeSizeSpan(1.25f);
        } else if ("small".equalsIgnoreCase(html)) {
            return new RelativeSizeSpan(0.80f);
        } else if ("h1".equalsIgnoreCase(html)) {
            return new RelativeSizeSpan(2f);
        } else if ("h2".equalsIgnoreCase(html)) {
            return new RelativeSizeSpan(1.5f);
        } else if ("h3".equalsIgnoreCase(html)) {
            return new RelativeSizeSpan(1.25f);
        } else if ("tt".equalsIgnoreCase(html) || "code".equalsIgnoreCase(html)) {
            return new TypefaceSpan("monospace");
        } else if ("pre".equalsIgnoreCase(html)) {
            appendBlockBreak(text);
            return new TypefaceSpan("monospace");
        } else if ("u".equalsIgnoreCase(html)) {
            return new UnderlineSpan();
        } else if ("sup".equalsIgnoreCase(html)) {
            return new SuperscriptSpan();
        } else if ("sub".equalsIgnoreCase(html)) {
            return new SubscriptSpan();
        } else if ("br".equalsIgnoreCase(html)) {
            text.append('\n');
            return null;
        } else if ("ul".equalsIgnoreCase(html) || "ol".equalsIgnoreCase(html)) {
            appendBlockBreak(text);
            return null;
        } else if ("p".equalsIgnoreCase(html)) {
            appendBlockBreak(text);
            return null;
        } else if ("blockquote".equalsIgnoreCase(html)) {
            appendBlockBreak(text);
            return new ColoredMarginSpan(element.attr("class"));
        } else if ("li".equalsIgnoreCase(html)) {
            appendListItemPrefix(element, text);
            return null;
        } else if ("span".equalsIgnoreCase(html) && TextUtils.equals(element.attr("class"), "spark-contact")) {
            return new TextColorSizeSpan(0.90f);
        }

        return null;
    }

    /**
     * A parent that is not ol gets a bullet instead of a number.
     */
    private static void appendListItemPrefix(Node element, SpannableStringBuilder text) {
        Node parent = element.parent();
        boolean isOrdered = "ol".equalsIgnoreCase(parent.nodeName());
        int offset = 1;
        // A start value that is not numeric is ignored, so numbering begins at 1. For
        // example, start="3" numbers the items 3., 4., 5.
        if (parent.attr("start").length() > 0) {
            try {
                offset = Integer.parseInt(parent.attr("start"));
            } catch (NumberFormatException e) {
                offset = 1;
            }
        }
        // The first item (index 0) has number == offset and gets only a tab. Later items start on
        // a new line, so in <ol start="3"> the items become "\t3. ", "\n\t4. ", and so on. Text
        // nodes between items also count toward the index.
        final int number = indexInParent(element) + offset;

        if (number == offset) {
            text.append("\t");
        } else {
            text.append("\n\t");
        }

        if (isOrdered) {
            text.append(number + ". ");
        } else {
            text.append("\u2022 ");
        }
    }

    /**
     * createSpan runs before start is read, so whatever it appends stays outside the span. A
     * TextNode has no children and appends its own text. Every other node recurses first, and the
     * span then covers everything its subtree added.
     */
    private static void appendNode(Context context, Node element, SpannableStringBuilder text, boolean checkDNDAlias, boolean linkify) {
        Object span = createSpan(context, element, text, checkDNDAlias);
        final int start = text.length();

        // The switched-off flag is passed down to the whole subtree, so text inside code, pre or
        // an existing link never gains extra URL spans.
        if(linkify && ("pre".equalsIgnoreCase(element.nodeName()) || "code".equalsIgnoreCase(element.nodeName()) || "a".equalsIgnoreCase(element.nodeName())))
        {
            linkify = false;
        }
        // The lambda below needs an effectively final copy of the possibly changed flag.
        boolean finalLinkify = linkify;

        element.childNodes().forEach((child) -> {
            appendNode(context, child, text, checkDNDAlias, finalLinkify);
        });
        if (element instanceof TextNode) {
            SpannableString textNode = new SpannableString(((TextNode) element).text());
            if (linkify) {
                linkifyString(textNode, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }

            text.append(textNode);
        }

        applySpan(element, span, text, start, text.length());
    }

    /**
     * Appends a blank line only after non-empty text that does not already end in a newline. For
     * example, "abc" becomes "abc\n\n" while "abc\n" is left alone, so back-to-back blocks do not
     * stack breaks and an empty result gets no leading breaks.
     */
    private static void appendBlockBreak(SpannableStringBuilder text) {
        final int length = text.length();
        if (length >= 1 && text.charAt(length - 1) != '\n') {
            text.append("\n\n");
        }
    }

    /**
     * The prefix checks ignore case. Lowercasing uses Locale.US so the result does not depend on
     * the device locale.
     */
    private static boolean isTelLink(String href) {
        return href.toLowerCase(Locale.US).startsWith("tel:") || href.toLowerCase(Locale.US).startsWith("ciscotel:");
    }

    private static boolean isWebLink(String href) {
        return href.toLowerCase(Locale.US).startsWith("http:") || href.toLowerCase(Locale.US).startsWith("https:") || href.toLowerCase(Locale.US).startsWith("mailto:");
    }

    public static Spannable htmlToSpannable(Context context, CharSequence htmlContent, boolean checkDNDAlias) {
        final String cleanHtml = HtmlConverter.cleanHtml(htmlContent.toString(), "", sanitizerPolicy, new Document.OutputSettings().prettyPrint(false));
        SpannableStringBuilder text = new SpannableStringBuilder();
        Document doc = HtmlConverter.parse(cleanHtml);
        // Pretty printing stays off so jsoup adds no whitespace or newlines of its own to the
        // text.
        doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
        Node body = doc.body();

        appendNode(context, body, text, checkDNDAlias, true);

        // remove extra blank lines at the end of the string
        trimTrailingNewlines(text);

        // Offsets are read from the builder and reused on the copy, which has identical text, so
        // the positions line up.
        URLSpan[] spans = text.getSpans(0, text.length(), android.text.style.URLSpan.class);

        // re-apply the URL spans on the copy with default flags
        SpannableString spannable = new SpannableString(text);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            spannable.setSpan(span, start, end, 0);
        }

        return spannable;
    }

    /**
     * Accessibility spans are applied first, then text colouring chosen by the dark-text setting.
     */
    public static Spannable htmlToDisplaySpannable(String content, Context context) {
        Spannable spannableText = AccessibilitySpanUtils.applyAccessibility(context, htmlToSpannable(context, content, false));
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isDarkTextEnabled()) {
            return ChatUtils.withDarkText(spannableText);
        } else {
            return ChatUtils.withLightText(spannableText);
        }
    }

    /**
     * A null span or an empty range is skipped, so empty elements leave no zero-length span.
     * Blocks that also broke in createSpan are separated on both sides. h1 to h3 only get a break
     * after their content.
     */
    private static void applySpan(Node element, Object span,
                                  SpannableStringBuilder text, int start, int end) {
        if (span != null && start != end) {
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String html = element.nodeName();
        if ("p".equalsIgnoreCase(html)
                || "blockquote".equalsIgnoreCase(html)
                || "h1".equalsIgnoreCase(html)
                || "h2".equalsIgnoreCase(html)
                || "h3".equalsIgnoreCase(html)
                || "ol".equalsIgnoreCase(html)
                || "ul".equalsIgnoreCase(html)) {
            appendBlockBreak(text);
        }
    }

    public static String spannableToHtml(Spannable span) {
        StringBuilder builder = new StringBuilder();

        final int length = span.length();
        final String text = span.toString();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            appendPersonMentionTags(span, builder, i);
            appendGroupMentionTags(span, builder, i);

            if (c == '\n') {
                builder.append("<br/>");
                i++;
                continue;
            }

            // The search starts at i + 1 because position i is already known not to be a newline.
            int nextNewLine = text.indexOf('\n', i + 1);
            if (nextNewLine == -1)
            {
                nextNewLine = length;
            }
            final int transition = Math.min(nextNewLine,
                    Math.min(span.nextSpanTransition(i, length, MentionSpan.class),
                            span.nextSpanTransition(i, length, GroupMentionSpan.class)));
            String part = text.substring(i, transition);
            part = TextUtils.htmlEncode(part);
            builder.append(part);
            i = transition;
        }
        appendMentionEnds(span, builder, length);

        return builder.toString();
    }

    /**
     * For "ab\n\n", end is 3 and start stops at 1, so indices 2..3 are deleted, leaving "ab". An
     * empty input leaves start equal to end, so nothing is deleted, while "\n\n" becomes empty.
     */
    private static void trimTrailingNewlines(SpannableStringBuilder input) {
        int end = input.length() - 1;
        int start = end;
        while (start >= 0 && input.charAt(start) == '\n') {
            start -= 1;
        }
        if (start != end) {
            input.delete(start + 1, end + 1);
        }
    }
}

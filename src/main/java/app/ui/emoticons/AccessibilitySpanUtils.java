/*
 * Shows emoticon texts in chat text as images and reads them back by name. spanAllEmoticons finds
 * keyword matches with EmoticonMatcher, looks each up in the EmoticonManager map, and puts an
 * EmoticonSpan carrying the keyword over the text; the other span methods lead into it.
 * insertEmoticon does the same for one emoticon typed into an EditText. findEmoticonLength lets a
 * caller treat an emoticon ending at the cursor as one unit, and getAccessibilityText turns spans
 * back into names.
 */
package app.ui.emoticons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cisco.jabber.droid.JabberApplication;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Emoticon texts in chat text: shows each as its image (an EmoticonSpan over the text) and reads
 * each back by the emoticon's name for accessibility services.
 */
public final class AccessibilitySpanUtils {

    /**
     * Static methods only, so there are no instances.
     */
    private AccessibilitySpanUtils() {
    }

    @Nullable
    private static Drawable imageOf(Context context, Emoticon emoticon) {
        // A resource id of 0 means no image, and the text is then left unspanned.
        if (emoticon.getImageResource() == 0) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, emoticon.getImageResource());
        if (drawable != null) {
            // A new drawable's bounds are empty; setting them to its intrinsic size gives it an
            // area to draw in.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * Puts an EmoticonSpan over every known emoticon text of the given text that has none yet,
     * and returns the same text.
     */
    public static Spannable spanAllEmoticons(@NonNull Context context, @NonNull Spannable text) {
        for (EmoticonMatch match : EmoticonMatcher.findMatches(context, text)) {
            int start = match.getStart();
            // Match ends are inclusive and span ends exclusive, so a match at 4..5 becomes the
            // span 4..6.
            int end = match.getEnd() + 1;
            // Skips text that is already spanned, so running this again on the same text adds no
            // duplicates.
            if (text.getSpans(start, end, EmoticonSpan.class).length > 0) {
                continue;
            }
            Emoticon emoticon = EmoticonManager.getInstance().getEmoticonMap(context).get(match.getKeyword());
            if (emoticon == null) {
                continue;
            }
            Drawable image = imageOf(context, emoticon);
            if (image != null) {
                // Exclusive at both ends, so text typed right before or after the emoticon stays
                // outside the span.
                text.setSpan(new EmoticonSpan(context, image, match.getKeyword()), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * The emoticons of a chat message's text.
     */
    public static Spannable spanAllEmoticonsInChat(@NonNull Context context, @NonNull Spannable text) {
        return spanAllEmoticons(context, text);
    }

    /**
     * Text shown in a message bubble: its emoticons as images, read by their names.
     */
    public static Spannable applyAccessibility(@NonNull Context context, @NonNull Spannable text) {
        return spanAllEmoticons(context, text);
    }

    /**
     * A copy of the text with its emoticons shown as images, e.g. for a draft put back into the
     * input box.
     */
    public static Spannable addEmoticonSpans(@NonNull Context context, @NonNull CharSequence text) {
        // Copied into a SpannableStringBuilder, so the caller's text is not changed.
        return spanAllEmoticons(context, new SpannableStringBuilder(text));
    }

    /**
     * Replaces the input box's selection with the emoticon's text, shown as its image, and puts
     * the cursor after it.
     */
    public static void insertEmoticon(@NonNull Context context, @NonNull Emoticon emoticon, @NonNull EditText editText) {
        String emoticonText = emoticon.getText(context);
        if (TextUtils.isEmpty(emoticonText)) {
            return;
        }
        Editable editable = editText.getEditableText();
        // Orders and clamps the selection: a backward selection 7..3 replaces 3..7, and a missing
        // selection (-1) inserts at 0.
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editable.replace(start, end, emoticonText);
        Drawable image = imageOf(context, emoticon);
        if (image != null) {
            // The keyword stored in the span is the emoticon text itself, which matches the map
            // lookup in getAccessibilityText.
            editable.setSpan(new EmoticonSpan(context, image, emoticonText), start,
                    start + emoticonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editText.setSelection(start + emoticonText.length());
    }

    /**
     * The length of the emoticon that ends at position (an emoticon image or an emoticon's text),
     * or 0 when none does.
     */
    public static int findEmoticonLength(@NonNull Context context, @NonNull CharSequence text, int position) {
        // Nothing can end at 0, and a position past the end is out of range.
        if (position <= 0 || position > text.length()) {
            return 0;
        }
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Only a span ending exactly at position counts; for example, a span 3..5 gives 2 at
            // position 5.
            for (EmoticonSpan span : spanned.getSpans(position - 1, position, EmoticonSpan.class)) {
                if (spanned.getSpanEnd(span) == position) {
                    return position - spanned.getSpanStart(span);
                }
            }
        }
        // Plain-text fallback: where ":)" is a keyword, the text "hi :)" at position 5 has a match
        // 3..4 that ends at 5 and gives 2.
        for (EmoticonMatch match : EmoticonMatcher.findMatches(context, text.subSequence(0, position))) {
            if (match.getEnd() + 1 == position) {
                return match.size();
            }
        }
        return 0;
    }

    public static boolean hasEmoticonBefore(@NonNull Context context, @NonNull CharSequence text, int position) {
        return findEmoticonLength(context, text, position) > 0;
    }

    /**
     * The text as accessibility services should read it: each emoticon image replaced by the
     * emoticon's name.
     */
    public static CharSequence getAccessibilityText(@NonNull CharSequence text) {
        // Text without spans has no emoticon images, so it is returned as it is.
        if (!(text instanceof Spanned)) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        EmoticonSpan[] spans = builder.getSpans(0, builder.length(), EmoticonSpan.class);
        // From the end, so replacing one span leaves the positions of those before it in place.
        Arrays.sort(spans, Comparator.comparingInt(builder::getSpanStart).reversed());
        // The application context is used, as this method is given no context.
        Context context = JabberApplication.get();
        for (EmoticonSpan span : spans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            Emoticon emoticon = EmoticonManager.getInstance().getEmoticonMap(context).get(span.text);
            // The span is removed in every case; an emoticon with no name keeps its keyword text,
            // now without the image.
            builder.removeSpan(span);
            if (emoticon != null && !TextUtils.isEmpty(emoticon.getName(context))) {
                builder.replace(start, end, emoticon.getName(context));
            }
        }
        return builder;
    }

    /**
     * The emoticon that the whole text is (an animated one first), or null.
     */
    @Nullable
    public static Emoticon findEmoticon(@Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Surrounding whitespace does not stop a match.
        String trimmed = text.trim();
        Context context = JabberApplication.get();
        // Building the map builds the animated one too.
        Emoticon single = EmoticonManager.getInstance().getEmoticonMap(context).get(trimmed);
        // An animated emoticon for the same text takes priority over the plain one.
        Emoticon animated = EmoticonManager.getInstance().findAnimateEmoticon(trimmed);
        if (animated != null) {
            return animated;
        }
        return single;
    }
}

/*
 * Keeps each recipient as one placeholder character covered by a ChipImageSpan, whose bitmap draws
 * the chip, with the typed query after the last chip. The chips list mirrors the spans this view
 * inserted. The updating flag marks the view's own edits, so the TextWatcher reacts only to other
 * changes. On such a change, onEdited drops every chip whose span vanished or emptied, reports
 * each one, and then passes the text after the chips to the query listener.
 */
package com.cisco.jabber.im.startchat.chip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.contacts2.ChipData;
import app.contacts2.ChipImageSpan;
import app.contacts2.ChipItem;

/**
 * A text field holding recipients as chips followed by the text being typed. The typed text is
 * reported as a query; a chip the user deletes with the keyboard is reported as removed.
 */
public class RecipientEditTextView extends AppCompatEditText {

    /** Told when the text typed after the chips changes. */
    public interface OnQueryTextListener {
        void onQueryTextChanged(CharSequence newText);
    }

    /** Told when the user deletes a chip. */
    public interface OnChipChangeListener {
        void onChipRemoved(ChipItem chip);
    }

    /**
     * The Unicode object replacement character; each chip covers exactly one.
     */
    private static final char CHIP_CHAR = '\uFFFC';

    /**
     * Kept in insertion order, not text order, which is why chipsEnd takes the largest span end.
     */
    private final List<ChipImageSpan> chips = new ArrayList<>();
    private OnQueryTextListener queryTextListener;
    private OnChipChangeListener chipChangeListener;
    /**
     * True only inside insertChip and removeChipSpan, so those edits report neither removals nor
     * queries.
     */
    private boolean updating;

    public RecipientEditTextView(@NonNull Context context) {
        this(context, null);
    }

    public RecipientEditTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public RecipientEditTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    onEdited(s);
                }
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnChipChangeListener(OnChipChangeListener listener) {
        chipChangeListener = listener;
    }

    /**
     * Adds a chip for data in place of the typed text (the query that found it), unless one for
     * equal data is there. The listener hears that the query is now empty.
     */
    public void addChip(ChipData data) {
        if (findChip(data) != null) {
            return;
        }
        int at = chipsEnd();
        // Deleted outside the updating flag, so the TextWatcher runs and the query listener gets
        // the now empty text. With a chip followed by "bo", chipsEnd is 1; "bo" is deleted and the
        // new chip lands at 1.
        getEditableText().delete(at, getEditableText().length());
        insertChip(data, at);
    }

    /** Adds a chip for data, or redraws the one already there (e.g. its icon arrived). */
    public void appendChip(ChipData data) {
        ChipImageSpan existing = findChip(data);
        if (existing == null) {
            insertChip(data, chipsEnd());
            return;
        }
        Editable text = getEditableText();
        int start = text.getSpanStart(existing);
        // The chip is removed and re-inserted at the same start with a freshly drawn bitmap. It
        // moves to the end of the chips list, which chipsEnd handles because it takes the largest
        // span end.
        removeChipSpan(existing);
        insertChip(data, start);
    }

    /** Removes the chip for data, if any, without reporting it to the listener. */
    public void removeChip(ChipData data) {
        ChipImageSpan existing = findChip(data);
        if (existing != null) {
            removeChipSpan(existing);
        }
    }

    private ChipImageSpan findChip(ChipData data) {
        for (ChipImageSpan chip : chips) {
            // Matches by ChipData.equals, so equal data counts as the same recipient.
            if (chip.getData().equals(data)) {
                return chip;
            }
        }
        return null;
    }

    /** Offset just after the last chip: where the typed text starts. */
    private int chipsEnd() {
        Editable text = getEditableText();
        int end = 0;
        for (ChipImageSpan chip : chips) {
            // Stays 0 when there are no chips, so the whole text is then the query.
            end = Math.max(end, text.getSpanEnd(chip));
        }
        return end;
    }

    private void insertChip(ChipData data, int at) {
        updating = true;
        Editable text = getEditableText();
        text.insert(at, String.valueOf(CHIP_CHAR));
        ChipImageSpan span = new ChipImageSpan(createChipDrawable(data), data, DynamicDrawableSpan.ALIGN_BOTTOM);
        span.setLabel(data.getText());
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the placeholder out of the span.
        text.setSpan(span, at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        chips.add(span);
        // Cleared before setSelection; moving the cursor to the end changes no text.
        updating = false;
        setSelection(text.length());
    }

    private void removeChipSpan(ChipImageSpan chip) {
        updating = true;
        Editable text = getEditableText();
        // Read before removeSpan, after which the text no longer reports the span's range.
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        text.removeSpan(chip);
        if (start >= 0 && end > start) {
            text.delete(start, end);
        }
        chips.remove(chip);
        updating = false;
    }

    private void onEdited(Editable text) {
        // A chip whose character was deleted by the user is gone from the text.
        List<ChipImageSpan> present = Arrays.asList(text.getSpans(0, text.length(), ChipImageSpan.class));
        // Iterates over a copy because matching chips are removed from the list during the loop.
        for (ChipImageSpan chip : new ArrayList<>(chips)) {
            // A span the text dropped, or one left covering no characters, means the user deleted
            // that chip.
            if (!present.contains(chip) || text.getSpanEnd(chip) <= text.getSpanStart(chip)) {
                chips.remove(chip);
                text.removeSpan(chip);
                if (chipChangeListener != null) {
                    chipChangeListener.onChipRemoved(chip);
                }
            }
        }
        // Called on every user edit, including one that only removed a chip.
        if (queryTextListener != null) {
            queryTextListener.onQueryTextChanged(getQueryText(text));
        }
    }

    /** The text after the chips, without the chip placeholders. */
    private CharSequence getQueryText(Editable text) {
        ChipImageSpan[] spans = text.getSpans(0, text.length(), ChipImageSpan.class);
        // Sorted by end so the last element is the rightmost chip; with no chips, the query starts
        // at 0.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanEnd));
        int from = spans.length > 0 ? text.getSpanEnd(spans[spans.length - 1]) : 0;
        // Stray placeholders are stripped and spaces trimmed, so two chips followed by " bob "
        // give "bob".
        return text.subSequence(Math.max(0, from), text.length()).toString().replace(String.valueOf(CHIP_CHAR), "").trim();
    }

    /** Draws the chip: its icon, when it has one, and its text on a rounded background. */
    private BitmapDrawable createChipDrawable(ChipData data) {
        Paint textPaint = new Paint(getPaint());
        textPaint.setColor(getCurrentTextColor());
        String label = data.getText() == null ? "" : data.getText();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Text height plus 4 pixels above and 4 below. The baseline at 4 - ascent (ascent is
        // negative) puts the top of the text at the upper margin.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 8;
        Bitmap icon = data.getIcon();
        // The icon is drawn as a square as tall as the chip; without an icon it takes no room.
        int iconWidth = icon != null ? height : 0;
        // Leaves 12 pixels of padding on each side of the label; a 100-pixel label with an icon at
        // height 40 gives 100 + 40 + 24 = 164.
        int width = (int) Math.ceil(textPaint.measureText(label)) + iconWidth + 24;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Valid and invalid data get different background colors.
        background.setColor(data.isValid() ? 0x22000000 : 0x44ff0000);
        // A corner radius of half the height rounds the ends fully.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, background);
        if (icon != null) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(icon, height, height, true), 0, 0, null);
        }
        canvas.drawText(label, iconWidth + 12, 4 - metrics.ascent, textPaint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // DynamicDrawableSpan sizes the chip from these bounds.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}

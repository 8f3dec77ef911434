/*
 * Shows a participant's name followed by an "@mention" suffix, then recolors and trims the suffix
 * once the view width is known. setParticipant stores both strings and sets plain text. onMeasure
 * records the width and clears spanPending. The next onDraw ellipsizes the mention and name to fit
 * that width, then replaces the text with a version whose mention part is colored. spanPending
 * makes this rebuild run once per measure or setParticipant call, not on every redraw.
 */
package com.cisco.jabber.im.teams;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.ResourceUtils;

import app.ui.ThemedTextView;

/**
 * Widgets for participant display name.
 */
public class TeamsParticipantTextView extends ThemedTextView {
    private String name;
    private String mention;
    private boolean hasMention;
    private float viewWidth;
    private boolean spanPending;

    public TeamsParticipantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Before layout getWidth() is normally 0, so the usable width comes from onMeasure.
        viewWidth = getWidth();
    }

    /**
     * Set participant name and mention.
     *
     * @param name Participant's full name
     * @param mention Mentioned participant's full name
     * @param hasMention If the participant is mentioned in message
     */
    public void setParticipant(CharSequence name, CharSequence mention, boolean hasMention) {
        this.name = name.toString();
        this.mention = mention.toString();

        // An empty mention is treated as no mention even when the flag is true.
        this.hasMention = hasMention && !TextUtils.isEmpty(mention);
        spanPending = false;

        if (this.hasMention) {
            String mentionParticipant = "@" + mention;
            // Drops a trailing "@mention" already in the name so it is not shown twice; replace
            // removes every occurrence, not only the trailing one.
            if (this.name.endsWith(mentionParticipant)) {
                this.name = this.name.replace(mentionParticipant, "");
            }
            String participantsStr = this.name + mentionParticipant;
            setText(participantsStr);
            setContentDescription(participantsStr);
        } else {
            setText(this.name);
            setContentDescription(this.name);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setText below triggers another draw, and the flag stops that draw from rebuilding the
        // span again.
        if (hasMention && !spanPending) {
            spanPending = true;

            TextPaint paint = getPaint();
            float nameWidth = paint.measureText(name);
            float mentionWidth = paint.measureText("@" + mention);
            float textWidth = viewWidth - getPaddingStart() - getPaddingEnd();
            CharSequence mentionText = "@" + mention;
            CharSequence nameText = name;

            if (nameWidth + mentionWidth > textWidth) {
                // Example: textWidth 300, name 200, mention 250. Since 250 >= 200 and the name
                // exceeds 150, the mention is cut to at most 150. 200 + 150 still reaches 300, so
                // the name is then cut to 300 - 150.
                if (mentionWidth >= 2 * textWidth / 3) {
                    // mention text with @ is longer than 2/3 of view width.
                    // limit mention text to 1/2 of view width when the name takes more than half.
                    float maxWidth = nameWidth > textWidth / 2 ? textWidth / 2 : textWidth - nameWidth;
                    mentionText = TextUtils.ellipsize(mentionText, paint, maxWidth, TextUtils.TruncateAt.END);
                    mentionWidth = paint.measureText(mentionText.toString());
                }

                if (nameWidth + mentionWidth >= textWidth) {
                    // mention text is still longer than 1/2 of view width,
                    // limit name to fit
                    nameText = TextUtils.ellipsize(name, paint, textWidth - mentionWidth, TextUtils.TruncateAt.END);
                }
            }

            Spannable spannable = new SpannableString(nameText.toString() + mentionText.toString());
            // The span starts at the name's length, so only the mention characters are colored.
            spannable.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.error_panel_bg)), nameText.length(), nameText.length() + mentionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(spannable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec size whatever its mode, so an UNSPECIFIED spec may give 0.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Clearing the flag makes the next draw redo the ellipsizing for the new width.
        spanPending = false;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

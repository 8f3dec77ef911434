/*
 * Name label for a participant row; setParticipantName sets the text and the style in one call.
 */
package com.cisco.jabber.telephony.call.participants;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A participant's name in the participant lists; this side's own row and the host's row are set
 * in bold.
 */
public class ParticipantTextView extends AppCompatTextView {

    public ParticipantTextView(Context context) {
        super(context);
    }

    public ParticipantTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParticipantTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParticipantName(CharSequence name, boolean isLocalParticipant, boolean isHost) {
        setText(name);
        // A null typeface keeps the default family with the chosen style: bold when the row is
        // this side's or the host's, normal otherwise.
        setTypeface(null, isLocalParticipant || isHost ? Typeface.BOLD : Typeface.NORMAL);
    }
}

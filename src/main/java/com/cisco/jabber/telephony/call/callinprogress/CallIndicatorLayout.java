/*
 * Lays out four status icons in a row, each hidden until its setter shows it. The constructor
 * builds them in order (mute, secure, lock, recording), which is also their left-to-right order.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cisco.im.intune.R;

/**
 * Small icons over the call's video telling that this side is muted, that the call is
 * encrypted, and that the meeting is locked or recorded.
 */
public class CallIndicatorLayout extends LinearLayout {
    private final ImageView muteIndicator;
    private final ImageView secureIndicator;
    private final ImageView lockIndicator;
    private final ImageView recordingIndicator;

    public CallIndicatorLayout(Context context) {
        this(context, null);
    }

    public CallIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        muteIndicator = addIndicator(R.drawable.ic_native_call_moderation_unmute, R.string.participant_audio_muted);
        secureIndicator = addIndicator(R.drawable.ic_call_secure, R.string.call_indicator_secure);
        lockIndicator = addIndicator(R.drawable.icon_lock_on, R.string.call_indicator_locked);
        recordingIndicator = addIndicator(R.drawable.icon_call_record, R.string.recording);
    }

    /**
     * Each icon is a square of call_indicator_size pixels with a spoken description, added hidden.
     * Returning it lets the constructor keep a handle for its setter.
     */
    private ImageView addIndicator(int iconResId, int descriptionResId) {
        ImageView indicator = new ImageView(getContext());
        int size = getResources().getDimensionPixelSize(R.dimen.call_indicator_size);
        indicator.setImageResource(iconResId);
        indicator.setContentDescription(getContext().getString(descriptionResId));
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(size, size));
        return indicator;
    }

    /**
     * Hiding uses GONE, so a hidden icon takes no room and the shown ones close up. With only
     * secure and recording shown, the two sit side by side.
     */
    public void setMuteAudioIndicator(boolean show) {
        muteIndicator.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSecureIndicator(boolean show) {
        secureIndicator.setVisibility(show ? VISIBLE : GONE);
    }

    public void setConferenceLockIndicator(boolean show) {
        lockIndicator.setVisibility(show ? VISIBLE : GONE);
    }

    public void setConferenceRecordingIndicator(boolean show) {
        recordingIndicator.setVisibility(show ? VISIBLE : GONE);
    }
}

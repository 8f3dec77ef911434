/*
 * Pairs each microphone state with a drawable and a string resource for its description; rows read
 * both through the getters.
 */
package com.cisco.jabber.telephony.call.participants;

import com.cisco.im.intune.R;

/**
 * What a participant row shows about that participant's microphone: an icon and its spoken
 * description.
 */
public enum CallParticipantAudioStatus {
    MicOn(R.drawable.ic_native_call_moderation_microphone, R.string.participant_audio_mic_on),
    /**
     * Uses the same icon and description as the mute indicator on the call screen.
     */
    Muted(R.drawable.ic_native_call_moderation_unmute, R.string.participant_audio_muted),
    ActiveSpeaker(R.drawable.ic_participant_active_speaker, R.string.participant_audio_speaking);

    private final int iconResId;
    private final int contentDescriptionResId;

    CallParticipantAudioStatus(int iconResId, int contentDescriptionResId) {
        this.iconResId = iconResId;
        this.contentDescriptionResId = contentDescriptionResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getContentDescriptionResId() {
        return contentDescriptionResId;
    }
}

/*
 * Callbacks for changes to the call's mute state and to speaker muting.
 */
package app.telephony2;

public interface CallMuteListener {

    void onMuteChanged(boolean isMuted);

    void onSpeakerMuted(boolean isMuted);
}

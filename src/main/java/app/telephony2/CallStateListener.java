/*
 * Callbacks for a call state starting, stopping and being reset.
 */
package app.telephony2;

public interface CallStateListener {
    void onCallStateStarted();
    void onCallStateStopped();
    void onCallStateReset();
}

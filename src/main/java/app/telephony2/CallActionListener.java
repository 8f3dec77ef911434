/*
 * Callbacks for hold starting and ending, and for a transfer request.
 */
package app.telephony2;

public interface CallActionListener {

    void onHoldStarted();

    void onHoldEnded();

    void onTransferRequested();

}

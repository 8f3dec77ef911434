/*
 * Receives change notifications for a conversation's media statistics, with one callback for each
 * receive-side (Rx) and transmit-side (Tx) figure, such as codec, bitrate, packet loss, jitter and
 * frame size. It ignores all of them because every override has an empty body, so it keeps no
 * state and the order of calls does not matter.
 */
package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatisticsObserver;

/**
 * Each callback takes no arguments and returns nothing, so a notice only says that a figure
 * changed; code that needs the new value must get it from somewhere else.
 */
public class ConversationMediaStatsObserver extends TelephonyConversationMediaStatisticsObserver {

    @Override
    public void OnGuidChanged() {

    }

    @Override
    public void OnIsStatsValidChanged() {

    }

    @Override
    public void OnInfoChanged() {

    }

    @Override
    public void OnRxStateChanged() {

    }

    @Override
    public void OnRxCodecTypeChanged() {

    }

    @Override
    public void OnRxCodecPayloadTypeChanged() {

    }

    @Override
    public void OnRxCodecClockRateChanged() {

    }

    @Override
    public void OnRxErrorChanged() {

    }

    @Override
    public void OnRxBitrateChanged() {

    }

    @Override
    public void OnRxPacketsChanged() {

    }

    @Override
    public void OnRxPercentLostChanged() {

    }

    @Override
    public void OnRxPacketsLostChanged() {

    }

    @Override
    public void OnRxJitterChanged() {

    }

    @Override
    public void OnRxFramesPerSecondChanged() {

    }

    @Override
    public void OnRxFrameWidthChanged() {

    }

    @Override
    public void OnRxFrameHeightChanged() {

    }

    @Override
    public void OnRxCumulativePercentLostChanged() {

    }

    /**
     * The transmit-side handlers mirror the receive-side ones above, and add packets received and
     * round trip, which have no Rx counterpart here.
     */
    @Override
    public void OnTxStateChanged() {

    }

    @Override
    public void OnTxCodecTypeChanged() {

    }

    @Override
    public void OnTxCodecPayloadTypeChanged() {

    }

    @Override
    public void OnTxCodecClockRateChanged() {

    }

    @Override
    public void OnTxErrorChanged() {

    }

    @Override
    public void OnTxBitrateChanged() {

    }

    @Override
    public void OnTxPacketsChanged() {

    }

    @Override
    public void OnTxPacketsReceivedChanged() {

    }

    @Override
    public void OnTxPacketsLostChanged() {

    }

    @Override
    public void OnTxPercentLostChanged() {

    }

    @Override
    public void OnTxRoundTripChanged() {

    }

    @Override
    public void OnTxJitterChanged() {

    }

    @Override
    public void OnTxFramesPerSecondChanged() {

    }

    @Override
    public void OnTxFrameWidthChanged() {

    }

    @Override
    public void OnTxFrameHeightChanged() {

    }

    @Override
    public void OnTxCumulativePercentLostChanged() {

    }
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public class TelephonyConversationMediaStatisticsObserver {
    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnIsStatsValidChanged() {
    }

    public void OnRxStateChanged() {
    }

    public void OnRxCodecTypeChanged() {
    }

    public void OnRxCodecPayloadTypeChanged() {
    }

    public void OnRxCodecClockRateChanged() {
    }

    public void OnRxErrorChanged() {
    }

    public void OnRxBitrateChanged() {
    }

    public void OnRxPacketsChanged() {
    }

    public void OnRxPercentLostChanged() {
    }

    public void OnRxPacketsLostChanged() {
    }

    public void OnRxJitterChanged() {
    }

    public void OnRxFramesPerSecondChanged() {
    }

    public void OnRxFrameWidthChanged() {
    }

    public void OnRxFrameHeightChanged() {
    }

    public void OnRxCumulativePercentLostChanged() {
    }

    public void OnTxStateChanged() {
    }

    public void OnTxCodecTypeChanged() {
    }

    public void OnTxCodecPayloadTypeChanged() {
    }

    public void OnTxCodecClockRateChanged() {
    }

    public void OnTxErrorChanged() {
    }

    public void OnTxBitrateChanged() {
    }

    public void OnTxPacketsChanged() {
    }

    public void OnTxPacketsReceivedChanged() {
    }

    public void OnTxPacketsLostChanged() {
    }

    public void OnTxPercentLostChanged() {
    }

    public void OnTxRoundTripChanged() {
    }

    public void OnTxJitterChanged() {
    }

    public void OnTxFramesPerSecondChanged() {
    }

    public void OnTxFrameWidthChanged() {
    }

    public void OnTxFrameHeightChanged() {
    }

    public void OnTxCumulativePercentLostChanged() {
    }
}

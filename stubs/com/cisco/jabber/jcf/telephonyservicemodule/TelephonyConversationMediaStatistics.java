// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * Send and receive figures of one media stream of a call. Audio and video here are a plain stand-in: a stream
 * is Started while the call carries it and every figure stays at zero.
 */
public class TelephonyConversationMediaStatistics {
    private final List<TelephonyConversationMediaStatisticsObserver> observers = new ArrayList<>();
    private TelephonyConversationMediaStatisticsState rxState = TelephonyConversationMediaStatisticsState.Stopped;
    private TelephonyConversationMediaStatisticsState txState = TelephonyConversationMediaStatisticsState.Stopped;

    TelephonyConversationMediaStatistics() {
    }

    public void addObserver(TelephonyConversationMediaStatisticsObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyConversationMediaStatisticsObserver observer) {
        observers.remove(observer);
    }

    public TelephonyConversationMediaStatisticsState getRxState() {
        return rxState;
    }

    public TelephonyConversationMediaStatisticsState getTxState() {
        return txState;
    }

    public String getRxCodecType() {
        return "";
    }

    public long getRxBitrate() {
        return 0;
    }

    public long getRxPackets() {
        return 0;
    }

    public float getRxPercentLost() {
        return 0;
    }

    public float getRxCumulativePercentLost() {
        return 0;
    }

    public long getRxJitter() {
        return 0;
    }

    public long getRxFramesPerSecond() {
        return 0;
    }

    public long getRxFrameWidth() {
        return 0;
    }

    public long getRxFrameHeight() {
        return 0;
    }

    public String getTxCodecType() {
        return "";
    }

    public long getTxBitrate() {
        return 0;
    }

    public long getTxPackets() {
        return 0;
    }

    public float getTxPercentLost() {
        return 0;
    }

    public float getTxCumulativePercentLost() {
        return 0;
    }

    public long getTxJitter() {
        return 0;
    }

    public long getTxFramesPerSecond() {
        return 0;
    }

    public long getTxFrameWidth() {
        return 0;
    }

    public long getTxFrameHeight() {
        return 0;
    }

    public long getTxRoundTrip() {
        return 0;
    }

    /**
     * Starts or stops both directions of the stream.
     */
    void setStarted(boolean started) {
        TelephonyConversationMediaStatisticsState state = started ? TelephonyConversationMediaStatisticsState.Started
                : TelephonyConversationMediaStatisticsState.Stopped;
        if (state == rxState && state == txState) {
            return;
        }
        rxState = state;
        txState = state;
        for (TelephonyConversationMediaStatisticsObserver observer : new ArrayList<>(observers)) {
            observer.OnRxStateChanged();
            observer.OnTxStateChanged();
        }
    }
}

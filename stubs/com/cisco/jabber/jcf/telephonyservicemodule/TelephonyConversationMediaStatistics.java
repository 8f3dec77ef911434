// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * Send and receive figures of one media stream of a call. A stream is Started while the call carries it; its
 * figures are what the far end reports (TelephonyServerSide.reportMediaStatistics), zero until then.
 */
public class TelephonyConversationMediaStatistics {
    private final List<TelephonyConversationMediaStatisticsObserver> observers = new ArrayList<>();
    private TelephonyConversationMediaStatisticsState rxState = TelephonyConversationMediaStatisticsState.Stopped;
    private TelephonyConversationMediaStatisticsState txState = TelephonyConversationMediaStatisticsState.Stopped;

    private final Figures rx = new Figures();
    private final Figures tx = new Figures();
    private long txRoundTrip;

    /** The figures of one direction. */
    private static final class Figures {
        String codec = "";
        long bitrate;
        long packets;
        float percentLost;
        long jitter;
        long framesPerSecond;
        long frameWidth;
        long frameHeight;
    }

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
        return rx.codec;
    }

    public long getRxBitrate() {
        return rx.bitrate;
    }

    public long getRxPackets() {
        return rx.packets;
    }

    public float getRxPercentLost() {
        return rx.percentLost;
    }

    public float getRxCumulativePercentLost() {
        return rx.percentLost;
    }

    public long getRxJitter() {
        return rx.jitter;
    }

    public long getRxFramesPerSecond() {
        return rx.framesPerSecond;
    }

    public long getRxFrameWidth() {
        return rx.frameWidth;
    }

    public long getRxFrameHeight() {
        return rx.frameHeight;
    }

    public String getTxCodecType() {
        return tx.codec;
    }

    public long getTxBitrate() {
        return tx.bitrate;
    }

    public long getTxPackets() {
        return tx.packets;
    }

    public float getTxPercentLost() {
        return tx.percentLost;
    }

    public float getTxCumulativePercentLost() {
        return tx.percentLost;
    }

    public long getTxJitter() {
        return tx.jitter;
    }

    public long getTxFramesPerSecond() {
        return tx.framesPerSecond;
    }

    public long getTxFrameWidth() {
        return tx.frameWidth;
    }

    public long getTxFrameHeight() {
        return tx.frameHeight;
    }

    public long getTxRoundTrip() {
        return txRoundTrip;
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

    /**
     * New figures for one direction of the stream, as the media engine measures them.
     */
    void report(boolean receive, String codec, long bitrate, long packets, float percentLost, long jitter,
                long roundTrip) {
        Figures figures = receive ? rx : tx;
        figures.codec = codec;
        figures.bitrate = bitrate;
        figures.packets = packets;
        figures.percentLost = percentLost;
        figures.jitter = jitter;
        if (!receive) {
            txRoundTrip = roundTrip;
        }
        for (TelephonyConversationMediaStatisticsObserver observer : new ArrayList<>(observers)) {
            if (receive) {
                observer.OnRxCodecTypeChanged();
                observer.OnRxBitrateChanged();
                observer.OnRxPacketsChanged();
                observer.OnRxPercentLostChanged();
                observer.OnRxJitterChanged();
            } else {
                observer.OnTxCodecTypeChanged();
                observer.OnTxBitrateChanged();
                observer.OnTxPacketsChanged();
                observer.OnTxPercentLostChanged();
                observer.OnTxJitterChanged();
                observer.OnTxRoundTripChanged();
            }
        }
    }

    /**
     * New frame rate and size for one direction of a video stream, as the media engine measures them.
     */
    void reportFrames(boolean receive, long framesPerSecond, long width, long height) {
        Figures figures = receive ? rx : tx;
        figures.framesPerSecond = framesPerSecond;
        figures.frameWidth = width;
        figures.frameHeight = height;
        for (TelephonyConversationMediaStatisticsObserver observer : new ArrayList<>(observers)) {
            if (receive) {
                observer.OnRxFramesPerSecondChanged();
                observer.OnRxFrameWidthChanged();
                observer.OnRxFrameHeightChanged();
            } else {
                observer.OnTxFramesPerSecondChanged();
                observer.OnTxFrameWidthChanged();
                observer.OnTxFrameHeightChanged();
            }
        }
    }
}

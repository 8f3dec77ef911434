// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Receives the video frames of one renderer. The base accepts frames and does nothing with them.
 */
public class TelephonyRenderSink {
    public TelephonyRenderSink() {
    }

    public void render(TelephonyVideoLayout videoLayout, long localViewIndex, long remoteViewIndex, long width,
                       long height, long frameSize, long rotation, long frameFormat, long videoFrameMetaData,
                       ClientRenderBuffer renderBuffer) {
    }
}

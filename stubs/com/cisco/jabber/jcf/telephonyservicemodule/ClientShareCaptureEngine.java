// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * The app's screen share capturer: it answers frame rate and area questions and is told when capture
 * begins and ends.
 */
public class ClientShareCaptureEngine {
    public void getMaxShareCaptureFrameRate(ShareCaptureResult result) {
    }

    public void getMinShareCaptureFrameRate(ShareCaptureResult result) {
    }

    public void getShareCaptureAreaInPixels(ShareCaptureResult result) {
    }

    public void getShareDisplayAreaInPixels(ShareCaptureResult result) {
    }

    public void onCaptureBegin(ClientCaptureSink sink, long width, long height) {
    }

    public void onCaptureEnd(ClientCaptureSink sink) {
    }
}

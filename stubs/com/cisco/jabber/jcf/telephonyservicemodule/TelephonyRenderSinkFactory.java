// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * The app's maker of render sinks, asked for one when a video renderer starts.
 */
public class TelephonyRenderSinkFactory {
    public void create(long rendererId, TelephonyRendererType type, TelephonyRenderSinkContainer container) {
    }

    public void getSupportedVideoLayout(TelephonyRendererType type, TelephonyVideoLayoutWrapper supportedVideoLayout) {
    }
}

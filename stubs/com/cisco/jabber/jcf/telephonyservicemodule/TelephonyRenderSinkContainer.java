// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Holds the sink a render sink factory made for one renderer.
 */
public class TelephonyRenderSinkContainer {
    private TelephonyRenderSink renderSink;

    TelephonyRenderSinkContainer() {
    }

    public void setRenderSink(TelephonyRenderSink renderSink) {
        this.renderSink = renderSink;
    }

    TelephonyRenderSink getRenderSink() {
        return renderSink;
    }
}

/*
 * Forwards decoded video frames from the telephony layer to a replaceable RenderSink, tagging each
 * frame with the renderer type and id given at construction.
 */
package app.telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.ClientRenderBuffer;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRenderSink;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRendererType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoLayout;
import com.cisco.jabber.telephony.video.RenderSink;
import com.cisco.jabber.utils.Logger;

public class RemoteRenderSink extends TelephonyRenderSink {
    protected RenderSink sink;

    private long rendererId;

    private TelephonyRendererType rendererType;

    public RemoteRenderSink(RenderSink sink, TelephonyRendererType rendererType, long rendererId) {
        super();
        this.sink = sink;
        this.rendererType = rendererType;
        this.rendererId = rendererId;
    }

    /**
     * With a null sink, render forwards nothing but still deletes each valid buffer.
     */
    public void setSink(RenderSink sink) {
        this.sink = sink;
    }


    @Override
    public void render(TelephonyVideoLayout videoLayout, long localViewIndex, long remoteViewIndex,
                       long width, long height, long frameSize,
                       long rotation, long frameFormat, long videoFrameMetaData,
                       ClientRenderBuffer renderBuffer) {
        // A null buffer, a data value of 0 or a non-positive size is logged and nothing is
        // forwarded.
        if(renderBuffer == null || renderBuffer.getData() == 0 || renderBuffer.getDataSize() <= 0) {
            Logger.error(Logger.LoggerModule.TELEPHONY, this, "render",
                    "begin render on render sink, buffer invalid!!, skip!!");
        }else {
            // The field is read once into a local, so the null check and the call use the same
            // sink even if setSink runs in between.
            RenderSink sink = this.sink;
            if (sink != null) {
                // Casting each long to int keeps only the low 32 bits of any value outside the int
                // range.
                sink.renderFrame(rendererType, rendererId,
                        (int) localViewIndex, (int) remoteViewIndex,
                        (int) width, (int) height,
                        (int) frameSize, (int) rotation,
                        renderBuffer.getData(), renderBuffer.getDataSize());
            }
            // The buffer is deleted after renderFrame returns, and also when no sink is set.
            renderBuffer.delete();
        }
    }
}

/*
 * Connects the telephony service's video renderers to the drawing targets supplied by the screens.
 * Once registerSinkFactory hands the factory to the service, the service calls create for each
 * renderer it needs. The factory then wraps the matching stored sink (remote, preview, self or
 * share) in a new RemoteRenderSink. A sink stored first is picked up when its renderer is built,
 * and a renderer built first receives later sinks through the set methods. The release methods
 * clear a slot only if the caller passes the sink currently held.
 */
package com.cisco.jabber.service.telephony;

import android.view.View;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRenderSinkContainer;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRenderSinkFactory;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRendererType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoLayout;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoLayoutWrapper;
import com.cisco.jabber.telephony.video.RenderSink;
import com.cisco.jabber.utils.Logger;

import app.telephony.RemoteRenderSink;

public class TelephonyRenderManager {
    private final TelephonyService telephonyService;

    /**
     * The factory's create builds the renderers below. The RenderSink fields are the targets the
     * set methods store, and each renderer points at one of them.
     */
    private TelephonyRenderSinkFactory sinkFactory;
    private RemoteRenderSink shareRenderer;
    private RemoteRenderSink remoteRenderer;
    private RemoteRenderSink previewRenderer;
    private RemoteRenderSink selfRenderer;
    private RenderSink shareSink;
    private RenderSink remoteSink;
    private RenderSink previewSink;
    private RenderSink selfSink;
    private View activeView;

    protected TelephonyRenderManager(TelephonyService telephonyService) {
        this.telephonyService = telephonyService;
    }

    /**
     * Compares by reference, so only the sink currently stored is released. If screen A set sinkA
     * and screen B then set sinkB, A releasing sinkA leaves sinkB attached.
     */
    public void releaseRemoteSink(RenderSink sink){
        if(remoteSink == sink){
            setRemoteSink(null);
        }
    }

    public void releaseShareSink(RenderSink sink){
        if(sink == shareSink){
            setShareSink(null);
        }
    }

    public void releaseSelfSink(RenderSink sink){
        if(selfSink == sink){
            setSelfSink(null);
        }
    }

    protected void initRenderSinks() {
    }

    /**
     * Makes the factory once and passes that same instance to the service on every call, so
     * calling again re-registers without building a new one.
     */
    public void registerSinkFactory() {
        if (sinkFactory == null) {
            sinkFactory = new RenderSinkFactoryImpl();
        }
        telephonyService.setRenderSinkFactory(sinkFactory);
    }

    public void setPreviewSink(RenderSink previewSink) {
        // Stores the sink for a renderer built later and, if the preview renderer already exists,
        // points it at this sink now. The other set methods work the same way.
        this.previewSink = previewSink;
        if (previewRenderer != null) {
            previewRenderer.setSink(previewSink);
        }
    }
    public void setRemoteSink(RenderSink remoteSink) {
        this.remoteSink = remoteSink;
        if (remoteRenderer != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setRender",
                    "set the telephonyRenderSink for new remote render");
            remoteRenderer.setSink(remoteSink);
        }
    }

    public void setShareSink(RenderSink shareSink) {
        this.shareSink = shareSink;
        if (shareRenderer != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "remoteScreenShareRenderer",
                    "set the telephonyRenderSink for new remote screen share");
            shareRenderer.setSink(this.shareSink);
        }
    }

    public void addRemoteRenderSink(RenderSink sink) {
        setRemoteSink(sink);
    }

    public void removeRemoteRenderSink(RenderSink sink) {
        // Uses the same ownership check as releaseRemoteSink, so a stale sink does not detach the
        // current one.
        releaseRemoteSink(sink);
    }

    /** The sink of this side's camera preview; null stops the preview drawing. */
    public void setRenderSink(RenderSink sink) {
        setPreviewSink(sink);
    }

    /** The view the call's video is shown in; null when no call screen shows video. */
    public void setActiveView(View view) {
        activeView = view;
    }

    public void setSelfSink(RenderSink selfSink) {
        this.selfSink = selfSink;
        if (selfRenderer != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "setRender",
                    "set the telephonyRenderSink for new self render");
            selfRenderer.setSink(selfSink);
        }
    }


    /**
     * Inner, non-static class, so create writes the enclosing manager's renderer fields, which the
     * set methods later forward sinks to.
     */
    public class RenderSinkFactoryImpl extends TelephonyRenderSinkFactory {

        @Override
        public void create(long rendererId, TelephonyRendererType type, TelephonyRenderSinkContainer telephonyRenderSinkContainer) {
            // Stays null for a Preview id other than the two below, or for any other type, and the
            // container is then given null.
            RemoteRenderSink telephonyRenderer = null;
            if (type == TelephonyRendererType.Remote) {
                // A new create of the same type replaces the stored renderer, so later set calls
                // reach only the newest one.
                remoteRenderer = new RemoteRenderSink(remoteSink, type, rendererId);
                telephonyRenderer = remoteRenderer;
            } else if (type == TelephonyRendererType.Preview) {
                // preview renderers are told apart by their id
                if (rendererId == 10000001L) {
                    previewRenderer = new RemoteRenderSink(previewSink, type, rendererId);
                    telephonyRenderer = previewRenderer;
                } else if (rendererId == 10000002L) {
                    selfRenderer = new RemoteRenderSink(selfSink, type, rendererId);
                    telephonyRenderer = selfRenderer;
                }
            } else if (type == TelephonyRendererType.Share) {
                shareRenderer = new RemoteRenderSink(shareSink, type, rendererId);
                telephonyRenderer = shareRenderer;
            }
            telephonyRenderSinkContainer.setRenderSink(telephonyRenderer);
        }

        @Override
        public void getSupportedVideoLayout(TelephonyRendererType type, TelephonyVideoLayoutWrapper supportedVideoLayout) {
            // Every renderer type gets I420, because the default and each branch set the same
            // layout.
            TelephonyVideoLayout layout = TelephonyVideoLayout.I420;
            if (type == TelephonyRendererType.Remote || type == TelephonyRendererType.Share) {
                layout = TelephonyVideoLayout.I420;
            } else if (type == TelephonyRendererType.Preview) {
                layout = TelephonyVideoLayout.I420;
            }
            supportedVideoLayout.setLayout(layout);
        }
    }
}

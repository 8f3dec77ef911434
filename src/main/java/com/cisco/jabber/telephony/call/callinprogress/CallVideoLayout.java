/*
 * Wires two render sinks to two zoomable views. onFinishInflate puts a view in each container,
 * onFragmentStart hands the sinks to the render manager and onFragmentStop releases them, so the
 * owning fragment must pair those two calls. The sharing flag, set by bind or setVideoSharing,
 * only shows or hides the share container; reset and updateLayout move and size that container.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyRenderManager;
import com.cisco.jabber.telephony.video.TextureRenderSink;
import com.cisco.jabber.telephony.video.ZoomableTextureView;

/**
 * The far end's video and, while someone shares, the shared screen. Each is drawn into a
 * zoomable view inside its own container; the shared screen's container can be dragged around.
 */
public class CallVideoLayout extends FrameLayout {
    /**
     * Kept for the view's whole life so the same objects are handed over in start and released in
     * stop.
     */
    private final TextureRenderSink remoteSink = new TextureRenderSink();
    private final TextureRenderSink shareSink = new TextureRenderSink();
    private DragFrameLayout remoteContainer;
    private DragFrameLayout shareContainer;
    private boolean videoSharing;

    public CallVideoLayout(Context context) {
        super(context);
    }

    public CallVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The inflated layout must contain both container ids. Each container gets a full-size video
     * view that its sink draws into.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        remoteContainer = findViewById(R.id.remote_video_container);
        shareContainer = findViewById(R.id.remote_share_container);
        remoteSink.setView(addVideoView(remoteContainer));
        shareSink.setView(addVideoView(shareContainer));
    }

    private ZoomableTextureView addVideoView(ViewGroup container) {
        ZoomableTextureView view = new ZoomableTextureView(getContext());
        container.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * The delegate must not be null; only its sharing state is read.
     */
    public void bind(TelephonyConversationDelegate conversationDelegate) {
        setVideoSharing(conversationDelegate.isContentSharing());
    }

    /** The far end's video and the shared screen are drawn while the call screen is started. */
    public void onFragmentStart() {
        TelephonyRenderManager renderManager = renderManager();
        renderManager.setRemoteSink(remoteSink);
        renderManager.setShareSink(shareSink);
    }

    public void onFragmentStop() {
        TelephonyRenderManager renderManager = renderManager();
        renderManager.releaseRemoteSink(remoteSink);
        renderManager.releaseShareSink(shareSink);
    }

    /** The container that can be dragged: the shared screen's. */
    public View getDragView() {
        return shareContainer;
    }

    public void setVideoSharing(boolean videoSharing) {
        this.videoSharing = videoSharing;
        refreshSharingLayout();
    }

    /** Shows the shared screen's container only while someone shares. */
    public void refreshSharingLayout() {
        // Before inflation the flag is only stored; the container picks it up at the next refresh.
        if (shareContainer != null) {
            shareContainer.setVisibility(videoSharing ? VISIBLE : GONE);
        }
    }

    /** Back to the far end's video only, with the shared screen's container in its place. */
    public void reset() {
        videoSharing = false;
        // Clearing the translation moves a dragged container back to where the layout put it.
        if (shareContainer != null) {
            shareContainer.setTranslationX(0);
            shareContainer.setTranslationY(0);
        }
        refreshSharingLayout();
    }

    /**
     * Keeps the dragged container within the space the toolbar (top) and the controls (bottom)
     * leave, and no wider than width.
     */
    public void updateLayout(int top, int bottom, int width) {
        if (shareContainer == null) {
            return;
        }
        // The container's parameters are read as FrameLayout's. A fixed width over the limit is
        // cut, so width 800 with limit 600 becomes 600. A limit of 0 or less leaves the width
        // alone, and MATCH_PARENT or WRAP_CONTENT, being negative, are never cut.
        LayoutParams params = (LayoutParams) shareContainer.getLayoutParams();
        params.topMargin = top;
        params.bottomMargin = bottom;
        if (params.width > width && width > 0) {
            params.width = width;
        }
        shareContainer.setLayoutParams(params);
    }

    private TelephonyRenderManager renderManager() {
        return JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager();
    }
}

/*
 * Shows the remote party's video from an active call in a small tile that the user can drag around
 * its parent. A RenderSink draws onto the inflated TextureView, and attachVideoSink and
 * detachVideoSink add it to or remove it from the render manager. The tile is shown or hidden by
 * the sink's render callbacks and by updateSelfView's check of the calls. TouchDragHelper moves
 * the tile and saves where it is dropped, as fractions of the parent's free space. Showing the
 * tile, layout changes and configuration changes post a restore of that saved spot, and a tap
 * opens the call screen.
 */
package com.cisco.jabber.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;
import com.cisco.jabber.telephony.video.RenderSink;
import com.cisco.jabber.utils.Logger;

import app.startup.ToastHelper;

import java.util.Iterator;
import java.util.List;

import app.compat.ViewUtils;

public class RemoteVideoView extends FrameLayout implements TouchDragHelper.DragListener, View.OnClickListener, RenderSink.RenderListener {
    public RemoteVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        touchHelper = new TouchDragHelper(this, this);
    }

    /**
     * Removes the sink built in initView from the render manager's remote sinks; attachVideoSink
     * adds that same instance back.
     */
    public void detachVideoSink() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager().removeRemoteRenderSink(videoSink);
    }

    public void attachVideoSink() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager().addRemoteRenderSink(videoSink);
    }

    @Override
    public void onClick(View v) {
        Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "RemoteVideoView", "gotoCallScreen", "[Jabber].[UI_ACTION].[CLICK]");
        openActiveCall();
    }

    /**
     * The dimension resources can resolve to other values after a configuration change; only the
     * layout params are updated here.
     */
    private void applySelfViewSize() {
        int selfViewWidth = getResources().getDimensionPixelSize(R.dimen.call_self_view_width);
        int selfViewHeight = getResources().getDimensionPixelSize(R.dimen.call_self_view_height);
        getLayoutParams().width = selfViewWidth;
        getLayoutParams().height = selfViewHeight;
    }

    /**
     * The tile's size comes from applySelfViewSize, so the stream's reported size is ignored.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void onRenderResumed() {
        showSelfView(true);
    }

    /**
     * Passing true keeps hideSelfView from showing its video-stopped toast.
     */
    @Override
    public void onRenderStopped() {
        hideSelfView(true);
    }

    @Override
    public void onRenderStarted() {
        showSelfView(true);
    }

    /**
     * The drop point is saved first; returning false tells TouchDragHelper not to reset
     * translation, so the view stays where it was dropped.
     */
    @Override
    public boolean onDragFinished() {
        saveCurrentPosition();
        return false;
    }

    /**
     * Does nothing when already hidden, so rendering is disabled only on the change from visible
     * to hidden. The flag drives no animation here: false only adds a long toast.
     */
    private void hideSelfView(boolean showAnimation) {
        if (ViewUtils.isVisible(this)) {
            ViewUtils.setVisibleOrGone(this, false);
            this.videoSink.setRenderingEnabled(false);
            if (!showAnimation) {
                ToastHelper.makeToastWithIcon(getContext(), 0, R.string.call_selfview_video_stopped, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initView() {
        setId(R.id.minimized_call_toast);
        LayoutInflater.from(getContext()).inflate(R.layout.mini_call_video_layout, this);
        TextureView remoteVideoTv = (TextureView) findViewById(R.id.remote_video);
        // Taps on the video reach onClick; drags are taken by the touch helper before this child
        // sees them.
        remoteVideoTv.setOnClickListener(this);
        this.videoSink = new RenderSink();
        this.videoSink.setTextureView(remoteVideoTv);
        // new Handler() binds to the constructing thread's Looper, so the sink's listener
        // callbacks arrive on that thread.
        this.videoSink.setListener(new Handler(), this);
        // The view stays hidden until showSelfView makes it visible.
        setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.touchHelper.handleTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns true only once a drag has begun, so a plain tap still reaches the texture view's
        // click listener.
        return this.touchHelper.interceptTouch(event);
    }

    /**
     * Posting runs the restore after pending layout, when parent and view have the sizes the saved
     * fraction is scaled by.
     */
    private void schedulePositionRestore() {
        post(new Runnable() {
            @Override
            public void run() {
                RemoteVideoView.this.restorePosition();
            }
        });
    }

    // Saved position is stored as a fraction of the free space inside the parent.
    private void restorePosition() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        View parent = (View) getParent();
        PointF point = new PointF();
        // Defaults 1.0 and 0.0 place the view top right. Example: parent 1080 wide, view 300 wide,
        // stored 0.5 gives x = 0.5 * 780 = 390.
        point.x = settings.getFloat("RemoteVideoView_x", 1.0f) * ((float) (parent.getWidth() - getWidth()));
        point.y = settings.getFloat("RemoteVideoView_y", 0.0f) * ((float) (parent.getHeight() - getHeight()));
        setX(point.x);
        setY(point.y);
    }

    private void saveCurrentPosition() {
        float x = getX();
        float y = getY();
        View parent = (View) getParent();
        // Inverse of restorePosition: x 390 in a 1080-wide parent with a 300-wide view stores 390
        // / 780 = 0.5.
        storePosition(getContext(), x / ((float) (parent.getWidth() - getWidth())), y / ((float) (parent.getHeight() - getHeight())));
    }

    public static void storePosition(Context context, float x, float y) {
        // Static, so the position can be written without a view; it uses the keys restorePosition
        // reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("RemoteVideoView_x", x).putFloat("RemoteVideoView_y", y).apply();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((View) getParent()).addOnLayoutChangeListener(this.layoutChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((View) getParent()).removeOnLayoutChangeListener(this.layoutChangeListener);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Size is set first, then the restore is posted so the fraction maps onto the new sizes.
        applySelfViewSize();
        schedulePositionRestore();
    }

    public void updateSelfView(boolean animate) {
        TelephonyConversationDelegate activeCallDelegate = null;
        TelephonyController telephonyController = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        // The first conversation in Connected state is taken as the active one.
        Iterator<String> iterator = telephonyController.getOngoingConversationIds().iterator();
        while (iterator.hasNext()) {
            TelephonyConversationDelegate delegate = telephonyController.getOrCreateDelegateById(iterator.next());
            if (delegate.getCallState().equals(VoiceCallState.Connected)) {
                activeCallDelegate = delegate;
                break;
            }
        }
        // Shown only for active video with neither side on hold and a sink neither paused nor
        // stopped; anything else, including no connected call, hides it.
        if (activeCallDelegate != null && activeCallDelegate.isVideoActive() && !activeCallDelegate.isOnHold() && !activeCallDelegate.isRemoteOnHold() && !this.videoSink.isPaused() && !this.videoSink.isStopped()) {
            showSelfView(animate);
        } else {
            hideSelfView(animate);
        }
    }

    private void showSelfView(boolean animate) {
        // Rendering is enabled only when the tile goes from hidden to visible. The restore runs
        // when newly shown, or again when animate is true.
        boolean wasVisible = ViewUtils.isVisible(this);
        if (!wasVisible) {
            ViewUtils.setVisibleOrGone(this, true);
            this.videoSink.setRenderingEnabled(true);
        }
        if (!wasVisible || animate) {
            schedulePositionRestore();
        }
    }

    private void openCallScreen(String conversationId) {
        Intent intent = new Intent(getContext(), CallInProgressActivity.class);
        // Brings an existing call screen forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("CONVERSATION_ID", conversationId);
        getContext().startActivity(intent);
    }

    public void openActiveCall() {
        TelephonyController telephonyController = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        List<String> onGoingConversationIdList = telephonyController.getOngoingConversationIds();
        // No ongoing calls opens nothing. A single call opens whatever its state; with several,
        // the first Connected one opens, or none.
        if (onGoingConversationIdList.size() != 0) {
            if (onGoingConversationIdList.size() == 1) {
                openCallScreen(onGoingConversationIdList.get(0));
                return;
            }
            for (String conversationId : onGoingConversationIdList) {
                if (telephonyController.getOrCreateDelegateById(conversationId).getCallState().equals(VoiceCallState.Connected)) {
                    openCallScreen(conversationId);
                    return;
                }
            }
        }
    }

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // setX only changes translation, not the parent's layout, so this restore does not
            // re-trigger the listener.
            if (ViewUtils.isVisible(RemoteVideoView.this)) {
                RemoteVideoView.this.schedulePositionRestore();
            }
        }
    };
    private final TouchDragHelper touchHelper;
    private RenderSink videoSink;
}

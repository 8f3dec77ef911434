/*
 * Shows the local camera preview as a draggable picture-in-picture tile with a camera-switch
 * button. A RenderSink bound to the tile's TextureView is attached to or released from the render
 * manager as the tile shows or hides. updateMirror tells the sink whether the texture is actually
 * on screen. Touches go through TouchDragHelper; when a drag ends, the tile snaps to the nearest
 * corner, and that gravity is saved in settings and restored by updateGravity on attach. show and
 * hide change only the switch button, not the tile.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.TouchDragHelper;
import com.cisco.jabber.telephony.video.RenderSink;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;

import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import org.greenrobot.eventbus.EventBus;
import app.state.model.IntValue;
import app.ui.showable.Showable;

public class SelfView
        extends FrameLayout
        implements View.OnClickListener,
        TouchDragHelper.DragListener,
        RenderSink.RenderListener,
        Showable {

    final private TouchDragHelper touchHandler;
    private View                  cameraSwitchView;
    private TextureView           videoTexture;
    /**
     * The default of 1 keeps the switch button hidden until initViews reads the device's real
     * camera count.
     */
    private int                   cameraCount = 1;

    private RenderSink            renderSink;

    public SelfView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelfView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.call_self_view, this);

        this.setBackgroundColor(0xFFEBEBEC);
        this.touchHandler = new TouchDragHelper(this, this);
        initViews();
    }

    /**
     * The sink is told the video is viewable only when both the tile and its texture are visible.
     */
    private void updateMirror() {
        renderSink.setViewVisible(
            ViewUtils.isVisible(this) && ViewUtils.isVisible(videoTexture));
    }

    private void updateContentDescription() {
        final String cameraString;
        if (CallController.isFrontCamera()) {
            cameraString = getResources().getString(R.string.front_camera);
        } else {
            cameraString = getResources().getString(R.string.rear_camera);
        }
        this.setContentDescription(getResources().getString(R.string.my_video) +
                                   ", " + cameraString);
    }

    /**
     * visible controls the whole tile. activated, the call's sending-video state, enables the
     * switch button and shows the texture, so a visible tile with no outgoing video shows only its
     * background colour.
     */
    private void toggleVisibility(final boolean visible, final boolean activated) {

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "toggleVisibility",
                "visible %b, activated %b", visible, activated);

        this.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.cameraSwitchView.setEnabled(activated);
        videoTexture.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
        updateMirror();
    }

    @Override
    public void onRenderStart() {
    }

    @Override
    public void onRenderStop() {
    }

    /**
     * Scales the frame so its longer side equals the large-tile size. Example: a size of 300 and a
     * 640x480 frame give width 300 and height 300*480/640 = 225. The multiplication runs before
     * the integer division so the ratio is not truncated.
     */
    @Override
    public void adjustAspectRatio(final int w, final int h) {

        final int videoViewSize =
                getResources().getDimensionPixelSize(R.dimen.call_self_view_large_width);
        if (w > h) {
            getLayoutParams().width = videoViewSize;
            getLayoutParams().height = videoViewSize * h / w;
            requestLayout();
        } else {
            getLayoutParams().height = videoViewSize;
            getLayoutParams().width = videoViewSize * w / h;
            requestLayout();
        }
    }

    public void removeRenderSink() {
        JcfServiceManager.getInstance()
            .getTelephonyServiceManager().getRenderManager().releaseSelfSink(this.renderSink);
    }

    /**
     * Init a render svc
     */
    protected void initViews() {
        this.cameraSwitchView = findViewById(R.id.camera_switch);
        // Uses the legacy android.hardware.Camera API; the switch button appears only when more
        // than one camera exists.
        this.cameraCount = Camera.getNumberOfCameras();
        this.cameraSwitchView.setVisibility(this.cameraCount > 1 ? View.VISIBLE : View.INVISIBLE);
        this.cameraSwitchView.setOnClickListener(this);

        videoTexture = (TextureView) ViewUtils.requireViewByIdOrThrow(this, R.id.self_texture);

        // With accessibility enabled, the texture gets no click handler, so tapping the preview
        // posts nothing in that mode.
        if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            videoTexture.setOnClickListener(this);
        }

        if (!isInEditMode()) {
            renderSink = new RenderSink();
            renderSink.setTextureView(videoTexture);
            renderSink.setRenderListener(new Handler(), this);
            // onClick sets this reset flag again after every camera switch.
            renderSink.setNeedsReset(true);
        }

        setFocusable(true);

        updateContentDescription();
    }

    /**
     * Hides only the switch button, and does nothing while accessibility is enabled; isShowing
     * therefore stays true in that mode.
     */
    @Override
    public void hide() {
        if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            cameraSwitchView.setVisibility(View.GONE);
        }
    }

    public void addRenderSink() {
        JcfServiceManager.getInstance()
            .getTelephonyServiceManager().getRenderManager().setSelfSink(this.renderSink);
    }

    /**
     * "Showing" here means the switch button is visible, not the tile.
     */
    @Override
    public boolean isShowing() {
        return ViewUtils.isVisible(cameraSwitchView);
    }

    @Override
    public void onCameraSwitched() {
        updateContentDescription();
    }

    public void toggleShowing() {

        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * With no video view, only the tile's visibility changes and the sink is left as it is. With
     * one, the sink is attached before the tile shows and released before it hides, and the mirror
     * state is refreshed in every branch.
     */
    public void updateVisibilityWithView(final boolean visible,
                                          final View videoView) {
        if (videoView == null) {
            setVisibility(visible ? VISIBLE : INVISIBLE);
            updateMirror();
        } else {
            if (visible) {
                this.addRenderSink();
                setVisibility(VISIBLE);
                updateMirror();
            } else {
                this.removeRenderSink();
                setVisibility(INVISIBLE);
                updateMirror();
            }
        }
    }

    /**
     * The tile shows only when the settings allow a self view, the call has video, video is not
     * muted, and camera permission is granted. The texture and switch button also need the call to
     * be sending video.
     */
    public void refreshVisibility(final TelephonyConversationDelegate conversation) {

        final boolean soonShow;

        soonShow = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSelfViewShown()
                   && conversation.isVideoCall()
                   && !conversation.isVideoMuted()
                   && PermissionUtils.hasPermissions(getContext(), PermissionUtils.cameraPermissions);

        toggleVisibility(soonShow, conversation.isSendingVideo());
    }

    /**
     * Falls back to top-end in the layout editor, where settings are not read; otherwise it uses
     * the gravity saved by onDragFinished. The cast requires the tile to sit in a FrameLayout.
     */
    public void updateGravity() {
        int gravity = Gravity.END | Gravity.TOP;
        if (!isInEditMode()) {
            gravity = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getSelfViewGravity();
        }
        ((FrameLayout.LayoutParams) this.getLayoutParams()).gravity = gravity;
        this.requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            updateGravity();
        }
    }

    @Override
    public void onClick(final View view) {

        // A switch click changes cameras, updates the spoken description and flags the sink for
        // reset. A click on the texture posts IntValue(2) on the default EventBus for its
        // subscribers.
        if (view.getId() == R.id.camera_switch) {

            Logger.info(Logger.LoggerModule.TELEPHONY,
                     "SelfView",
                     "cameraSwitch",
                     "[Jabber].[UI_ACTION].[CLICK]");

            JcfServiceManager.getInstance()
                .getTelephonyServiceManager().getCallController().switchCamera();

            updateContentDescription();

            renderSink.setNeedsReset(true);

        } else if (view.getId() == R.id.self_texture) {
            EventBus.getDefault().post(new IntValue(2));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Touches go to TouchDragHelper, which was built with this view as its drag listener.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent e) {
        return touchHandler.interceptTouch(e);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent e) {
        return touchHandler.handleTouchEvent(e);
    }

    /**
     * Returns early when the margins are unchanged, so repeated calls do not trigger a layout
     * pass.
     */
    public void setMargins(int topMargin, int bottomMargin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (topMargin == layoutParams.topMargin && bottomMargin == layoutParams.bottomMargin) {
            return;
        }
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
        requestLayout();
    }

    /**
     * Snaps to the nearest corner. A tile left of the horizontal midpoint of the free space gets
     * START, otherwise END. Example: a parent 1000 wide and a tile 200 wide at x 350 give 350 <
     * 400, so START. The vertical test uses the midpoint between the margins: height 1600, width
     * 200 and margins 100/100 give 100 + 1200/2 = 700, so a tile at y 500 gets TOP. The result is
     * applied and saved to settings.
     */
    @Override
    public boolean onDragFinished() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        View parent = (View) getParent();
        int g = getX() < (parent.getWidth() - getWidth()) / 2F
                ? Gravity.START
                : Gravity.END;
        g |= (getY() < layoutParams.topMargin + (parent.getHeight()
                                                 - getWidth()
                                                 - layoutParams.topMargin
                                                 - layoutParams.bottomMargin) / 2F)
             ? Gravity.TOP
             : Gravity.BOTTOM;

        layoutParams.gravity = g;
        setLayoutParams(layoutParams);
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setSelfViewGravity(g);
        return true;
    }

    @Override
    public void show() {
        if (cameraCount > 1) {
            cameraSwitchView.setVisibility(View.VISIBLE);
        }
    }
}

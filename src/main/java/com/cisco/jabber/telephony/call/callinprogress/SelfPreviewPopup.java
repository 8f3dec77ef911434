/*
 * Shows the user's own camera preview in a popup placed above an anchor button. From there the
 * user can switch cameras or start and stop sending video. showSelfPreview stores the conversation
 * delegate, starts self preview, and attaches this popup's RenderSink to the render manager.
 * Dismissing the popup, including after a video-toggle click, runs the teardown listener: it stops
 * the sink, detaches it, tells the delegate to stop preview and posts an IntValue event. The
 * toggle button stays disabled until the first preview frame arrives.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.ToggleImageButton;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.CallController;
import com.cisco.jabber.telephony.video.RenderSink;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.widget.MAMPopupWindow;

import app.compat.ViewUtils;
import app.state.model.IntValue;
import events.EventDispatcher;
import telemetry.TelemetryReporter;

/**
 * Self preview popup window.
 */
public class SelfPreviewPopup extends MAMPopupWindow implements View.OnClickListener, RenderSink.RenderListener {

    private TextureView selfPreviewTexture;
    private Button videoToggleButton;
    private View previewOnlyLabel;
    private View cameraSwitchButton;
    private RenderSink renderSink;
    /**
     * Set by showSelfPreview. The dismiss listener and the video toggle rely on it, so the popup
     * must be shown through showSelfPreview before either runs.
     */
    private TelephonyConversationDelegate delegate;

    SelfPreviewPopup(Context context) {
        super(context);
        initContent(context);
    }

    private void stopPreview() {
        // Passing null detaches this popup's sink, so preview frames are no longer rendered here.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager().setRenderSink(null);
    }

    private void setupViews(View popupView) {
        cameraSwitchButton = ViewUtils.requireViewByIdOrThrow(popupView, R.id.camera_switch);
        // INVISIBLE rather than GONE keeps the button's space in the layout on single-camera
        // devices.
        cameraSwitchButton.setVisibility(Camera.getNumberOfCameras() > 1 ?
                View.VISIBLE : View.INVISIBLE);
        cameraSwitchButton.setOnClickListener(this);

        selfPreviewTexture = (TextureView) ViewUtils.requireViewByIdOrThrow(popupView, R.id.self_preview_texture);
        renderSink = new RenderSink();
        renderSink.setTextureView(selfPreviewTexture);
        renderSink.setSelfPreview(true);
        // The sink reports render events, such as the first preview frame, through a Handler bound
        // to the thread that builds the popup.
        renderSink.setListener(new Handler(), this);

        previewOnlyLabel = ViewUtils.requireViewByIdOrThrow(popupView, R.id.preview_only_label);
    }

    private void startPreview() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getRenderManager().setRenderSink(renderSink);
    }

    private void updateContentDescription(View textureView, boolean isVideoOn) {

        String cameraName;
        if (CallController.isFrontCamera()) {
            cameraName = textureView.getResources().getString(R.string.front_camera);
        } else {
            cameraName = textureView.getResources().getString(R.string.rear_camera);
        }
        // The description is "<my video>, <camera name>", with the preview-only label added when
        // video is not being sent.
        String previewOnly = isVideoOn ? "" : ", " +
                textureView.getResources().getString(R.string.preview_only);
        String contentDescription = textureView.getResources().getString(R.string.my_video) + ", " + cameraName
                + previewOnly;

        textureView.setContentDescription(contentDescription);
    }

    private void initContent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.call_self_preview, null);
        videoToggleButton = (Button) ViewUtils.requireViewByIdOrThrow(popupView, R.id.video_toggle_btn);
        videoToggleButton.setOnClickListener(this);
        // Starts disabled so the user can't toggle video before the preview is showing.
        // onPreviewFirstFrame enables it.
        videoToggleButton.setEnabled(false);

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable, used with the focus and outside-touch settings below.
        setBackgroundDrawable(new ColorDrawable(0));
        setContentView(popupView);
        setFocusable(true);
        setOutsideTouchable(true);

        setupViews(popupView);

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this,
                        "onDismiss",
                        "SelfPreviewPopup dismissed");
                // The IntValue is posted first, and the listener then stops the preview on the
                // sink, the render manager and the delegate, in that order.
                EventDispatcher.getInstance().post(new IntValue(1));
                if (renderSink != null) {
                    renderSink.stop();
                }
                if (videoToggleButton != null) {
                    // Disabled again so the next showing waits for a fresh first frame.
                    videoToggleButton.setEnabled(false);
                }
                stopPreview();
                delegate.stopSelfPreview();
            }
        });
    }

    @Override
    public void onRenderStarted() {

    }

    @Override
    public void onRenderStopped() {

    }

    @Override
    public void onPreviewFirstFrame() {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "onPreviewFirstFrame",
                "");
        if (null != videoToggleButton) {
            videoToggleButton.setEnabled(true);
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {

    }

    /**
     * Show self preview within a popup window.
     *
     * @param anchor   the host control
     * @param delegate conversation delegate
     */
    /*package*/ void showSelfPreview(ToggleImageButton anchor, TelephonyConversationDelegate delegate) {
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this,
                "showSelfPreview",
                "show self preview");
        this.delegate = delegate;
        delegate.startSelfPreview();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        getContentView().measure(0, 0);
        // Centers the popup over the anchor. For example, an anchor at x=100 that is 80 wide, with
        // a popup 200 wide, gives x = 100 + (80 - 200) / 2 = 40.
        location[0] += (anchor.getWidth() - getContentView().getMeasuredWidth()) / 2;
        // Puts the popup just above the anchor, so an anchor at y=900 with a popup 300 tall gives
        // y=600.
        location[1] -= getContentView().getMeasuredHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        startPreview();
        // The anchor's checked state is read as "video is on". Telemetry is sent only when preview
        // opens while video is off.
        if (!anchor.isChecked()) {
            Logger.info(Logger.LoggerModule.JABBER,
                    this,
                    "showSelfPreview",
                    "start preview");
            TelemetryReporter.sendEvent("ac_start_preview");
        }
        updateToggleText(anchor.isChecked());
        updateContentDescription(selfPreviewTexture, anchor.isChecked());
        videoToggleButton.setSelected(anchor.isChecked());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.camera_switch) {
            Logger.infoTagged(Logger.LoggerModule.TELEPHONY,
                    "SelfPreview",
                    "cameraSwitch",
                    "[Jabber].[UI_ACTION].[CLICK]");
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().switchCamera();
            // Sets the sink back to self-preview mode after the camera changes.
            renderSink.setSelfPreview(true);
        } else if (view.getId() == R.id.video_toggle_btn) {
            if (delegate.isVideoSending()) {
                delegate.stopVideo();
            } else {
                delegate.startVideo();
            }
            // Dismissing runs the teardown listener, so each video-toggle click also closes the
            // preview.
            dismiss();
        }
    }

    void updateToggleText(boolean isVideoOn) {
        if (isVideoOn) {
            videoToggleButton.setText(R.string.stop_my_video);
        } else {
            videoToggleButton.setText(R.string.start_my_video);
        }
        // The preview-only label is shown only while video is off.
        ViewUtils.setVisibleOrGone(previewOnlyLabel, !isVideoOn);
    }
}

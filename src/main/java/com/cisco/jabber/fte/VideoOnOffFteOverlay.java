/*
 * First hint on the call screen, pointing at the video button, with the layout hint as its
 * follow-up. create returns this hint until it is marked started. After that it returns the
 * ChangeVideoFteOverlay hint while that one is not started and the delegate reports a video call;
 * otherwise it returns null. Nothing is marked when a hint is suppressed. showInActivity marks
 * this hint started and posts IntValue 3 then 0, and dismiss either shows the layout hint or posts
 * IntValue 1.
 */
package com.cisco.jabber.fte;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import app.compat.ViewUtils;
import app.state.model.IntValue;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.JabberUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Overlay FteOverlay extension that handles Video On/Off FTE display.
 */
@SuppressLint("ViewConstructor")
public class VideoOnOffFteOverlay extends AnchoredFteOverlay {
    /**
     * This may be null, in which case the layout hint is never offered, since both hand-off checks
     * require delegate.isVideoCall().
     */
    private TelephonyConversationDelegate delegate;

    public VideoOnOffFteOverlay(@NonNull Context context, int layoutResId, int buttonId,
                                TelephonyConversationDelegate delegate) {
        super(context, layoutResId, buttonId);
        this.delegate = delegate;
    }

    public static AnchoredFteOverlay create(Context context, TelephonyConversationDelegate delegate) {
        if (context == null) {
            return null;
        }

        boolean show = !JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context);
        if (show) {
            if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAcVideoOnOffFteStarted()) {
                return new VideoOnOffFteOverlay(context, R.layout.ac_video_on_off_fte, R.id.video_button, delegate);
            } else {
                // Video on/off hint was already shown; offer the video layout hint instead.
                if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAcVideoLayoutFteStarted() && delegate != null && delegate.isVideoCall()) {
                    return ChangeVideoFteOverlay.create(context);
                }
            }
        }
        return null;
    }

    @Override
    protected void dismiss() {
        super.dismiss();

        // When the layout hint follows, it posts 3 and 0 itself and this method returns without
        // posting 1. So 1 is posted only by whichever hint closes the chain.
        boolean showVideoLayoutFte = !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAcVideoLayoutFteStarted();
        if (showVideoLayoutFte) {
            AnchoredFteOverlay fte = ChangeVideoFteOverlay.create(getContext());
            if (fte != null && delegate != null && delegate.isVideoCall()) {
                fte.showInActivity();
                return;
            }
        }
        EventBus.getDefault().post(new IntValue(1));
    }

    @Override
    protected View getTargetView() {
        return null;
    }

    @Override
    protected int getBackgroundColor() {
        return R.color.color_transparent;
    }

    @Override
    protected void onTargetBoundsReady(RectF boundsRect) {

    }

    @Override
    protected void positionViews() {
        super.positionViews();

        View root = findViewById(R.id.fte_ac_video_on_off_container);
        View arrow = findViewById(R.id.fte_ac_video_on_off_arrow);
        View text = findViewById(R.id.fte_ac_video_on_off_text);
        int[] anchorCoords = new int[2];

        // Missing views dismiss the hint at once, and that dismiss can still hand over to the
        // layout hint.
        if (anchorView == null || arrow == null || root == null || text == null) {
            dismiss();
            return;
        }

        anchorView.getLocationInWindow(anchorCoords);

        // For example, an anchor at x 300 with width 80 and an arrow of width 24 put the arrow at
        // 300 + 40 - 12 = 328. The text goes to 300 - 80 = 220, one anchor width left of the
        // anchor.
        float arrowXpos = anchorCoords[0] + anchorView.getWidth() / 2.0f
                - arrow.getWidth() / 2.0f;

        arrow.setX(arrowXpos);
        text.setX(anchorCoords[0] - anchorView.getWidth());
    }

    @Override
    public void showInActivity() {
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markAcVideoOnOffFteStarted();
        EventBus.getDefault().post(new IntValue(3));
        EventBus.getDefault().post(new IntValue(0));

        super.showInActivity();
    }
}

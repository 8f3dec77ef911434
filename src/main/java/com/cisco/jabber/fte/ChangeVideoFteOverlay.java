/*
 * Hint pointing at the call layout switcher. create builds it when checkAppStatus is false, the
 * screen is not extra large and the hint is not yet marked started. Otherwise it returns null
 * without marking anything. showInActivity marks the hint started and posts IntValue 3 then 0 on
 * the default EventBus before showing, and dismiss posts IntValue 1. With a null target view and a
 * transparent background, nothing is cut out or tinted.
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
import com.cisco.jabber.utils.JabberUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Overlay FteOverlay extension that handles Change Video Layout FTE display.
 */

@SuppressLint("ViewConstructor")
public class ChangeVideoFteOverlay extends AnchoredFteOverlay {
    public ChangeVideoFteOverlay(@NonNull Context context, int layoutResId, int buttonId) {
        super(context, layoutResId, buttonId);
    }

    public static AnchoredFteOverlay create(Context context) {
        if (context == null) {
            return null;
        }
        boolean show = !JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context);
        show = show && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAcVideoLayoutFteStarted();
        if (show) {
            return new ChangeVideoFteOverlay(context, R.layout.ac_change_video_layout_fte, R.id.actionbar_call_layout_switcher);
        }
        return null;
    }

    @Override
    protected void dismiss() {
        super.dismiss();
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

        View root = findViewById(R.id.fte_ac_change_video_layout_container);
        View innerContainer = findViewById(R.id.fte_ac_change_video_layout_text_container);
        View arrow = findViewById(R.id.fte_ac_change_video_layout_arrow);
        int[] anchorCoords = new int[2];

        // Missing views end the hint through dismiss, which also posts IntValue 1.
        if (anchorView == null || arrow == null || root == null) {
            dismiss();
            return;
        }

        anchorView.getLocationInWindow(anchorCoords);
        // For example, an anchor at x 600 with width 96 and an arrow of width 24 give 600 + 48 -
        // 12 = 636. A text container 200 wide is then centered on that left edge, at 536.
        float arrowXpos = anchorCoords[0] + anchorView.getWidth() / 2.0f
                - arrow.getWidth() / 2.0f;

        // Center the arrow on the anchor and the text on the arrow.
        arrow.setX(arrowXpos);
        innerContainer.setX(arrowXpos - innerContainer.getWidth() / 2.0f);

        root.setTranslationY(anchorCoords[1]);
    }

    @Override
    public void showInActivity() {
        // The hint is marked before the superclass runs, so it counts as started even if no live
        // activity is found and nothing is shown.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markAcVideoLayoutFteStarted();
        EventBus.getDefault().post(new IntValue(3));
        EventBus.getDefault().post(new IntValue(0));
        super.showInActivity();
    }
}

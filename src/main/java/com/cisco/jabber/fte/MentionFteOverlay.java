package com.cisco.jabber.fte;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.compat.DensityUtils;
import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

/**
 * Overlay FteOverlay extension that handles Mention FTE display.
 */
public class MentionFteOverlay extends AnchoredFteOverlay {
    public MentionFteOverlay(@NonNull Context context, int layoutResId, int anchorId) {
        super(context, layoutResId, anchorId);
    }

    /**
     * When the hint is not offered, it is marked shown anyway and null is returned. An overlay
     * that is returned is marked only on dismiss.
     */
    public static AnchoredFteOverlay create(Context context) {
        if (context == null) {
            return null;
        }
        boolean showFte =  !JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context);
        showFte = showFte && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isMentionFteStarted();
        if(showFte) {
            return new MentionFteOverlay(context, R.layout.fte_mention, R.id.input_area);
        }
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markMentionFteStarted();
        return null;
    }

    @Override
    protected void dismiss() {
        super.dismiss();

        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markMentionFteStarted();
    }

    @Override
    protected void positionViews() {

        View root = findViewById(R.id.fte_mention_container);

        View targetView = getTargetView();
        int[] targetCoords = new int[2];

        // Without a target, nothing is positioned.
        if (targetView == null) {
            return;
        }

        targetView.getLocationInWindow(targetCoords);

        if(root != null) {
            targetView.getLocationInWindow(targetCoords);
            //mention_container - relative to entire root view, not as emoticon layout - relative to
            //anchor. In order to support different anchor position inside dialog and chat room
            // we almost hardcode arrow position to keep it consistent with '@' button and align whole
            // container relative to anchor position.
            root.setTranslationY(-1 * targetView.getHeight() + DensityUtils.dpToPx(getContext(), 10.0f));
            // Aligns the root with the target's left edge in the window. It is lifted by the
            // target height less 10dp.
            root.setTranslationX(targetCoords[0]);
        }

        View arrowView = findViewById(R.id.fte_emoticon_arrow);

        if (arrowView != null) {
            // Centers the arrow in the root, or uses 220dp when the root is missing or not yet
            // measured (width 0). A root 300px wide gives 150.
            arrowView.setTranslationX(root == null || root.getWidth() == 0
                    ? DensityUtils.dpToPx(getContext(), 220.0f) : root.getWidth()/2.0f);
        }
    }
}

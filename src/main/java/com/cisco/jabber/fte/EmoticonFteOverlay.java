/*
 * Hint for the emoticon tab. create builds it only when checkAppStatus is false, the screen is not
 * extra large and the hint is not yet started. Otherwise it marks the hint started and returns
 * null, and dismiss marks it too. The highlighted target is the anchor's parent. positionViews
 * places the popup and arrow relative to that parent and starts the animated image.
 */
package com.cisco.jabber.fte;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.compat.DensityUtils;
import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Overlay FteOverlay extension that handles Emoticon FTE display.
 */
@SuppressLint("ViewConstructor")
public class EmoticonFteOverlay extends AnchoredFteOverlay {
    public EmoticonFteOverlay(@NonNull Context context, @LayoutRes int layoutResId, @IdRes int anchorIdRes) {
        super(context, layoutResId, anchorIdRes);
    }

    public static AnchoredFteOverlay create(Context context) {
        if (context == null) {
            return null;
        }
        boolean showFte = !JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context);
        showFte = showFte && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isEmoticonsAnimatedFteStarted();
        if (showFte) {
            return new EmoticonFteOverlay(context, R.layout.fte_layout_animated, R.id.fte_emoticon_tab_id);
        }
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markEmoticonsAnimatedFteStarted();
        return null;
    }

    @Override
    protected void dismiss() {
        super.dismiss();
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markEmoticonsAnimatedFteStarted();
    }

    @Override
    protected View getTargetView() {
        // Using the parent widens the cut-out drawn by FteOverlay to the anchor's container. A
        // detached anchor, or a null one, is returned as is.
        if (anchorView != null && anchorView.getParent() != null) {
            if (anchorView.getParent() instanceof View) {
                return (View) anchorView.getParent();
            }
        }
        return anchorView;
    }

    @Override
    protected void positionViews() {

        // Move all content up to align bottom edge of button with this fteView
        View popupBlock = findViewById(R.id.fte_layout_animated_container);
        if(popupBlock != null && getTargetView() != null) {
            // Lifts the popup by the target height less 13dp. For example, a height of 144px at
            // density 2 gives -144 + 26 = -118px.
            popupBlock.setTranslationY(-1 * getTargetView().getHeight() + DensityUtils.dpToPx(getContext(), 13.0f));
        }

        View arrowView = findViewById(R.id.fte_emoticon_arrow);

        View targetView = getTargetView();

        if (arrowView != null && targetView != null) {
            // The offset is half the target width minus half the arrow width; for example, (120 -
            // 20) / 2 = 50px. It is negated for left-to-right layouts and kept positive for
            // right-to-left ones.
            if (ViewUtils.isRtl(this)) {
                arrowView.setTranslationX(targetView.getWidth() / 2.0f - arrowView.getWidth() / 2.0f);
            } else {
                arrowView.setTranslationX((targetView.getWidth() / 2.0f - arrowView.getWidth() / 2.0f) * -1);
            }
        }

        ImageView emoticonGif = (ImageView) findViewById(R.id.fte_emoticon_gif);
        // The load is skipped when no live activity is found, and the image is loaded without disk
        // caching.
        if (emoticonGif != null && getAttachedActivity() != null) {
            Glide.with(getContext()).asDrawable()
                    .load(R.raw.img_greet)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(emoticonGif);
        }
    }
}

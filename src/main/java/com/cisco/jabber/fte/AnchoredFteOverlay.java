/*
 * FteOverlay tied to an anchor view that is looked up by id in the hosting activity. The
 * constructor stores the layout and anchor id, resolves the anchor and sets the content layout. It
 * also registers a global layout listener that calls positionViews once, after the first layout
 * pass. showInActivity adds the overlay to the activity's decor view so it covers the whole
 * window. A tap removes it through dismiss, which subclasses extend.
 */
package com.cisco.jabber.fte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.compat.ActivityFinder;

@SuppressLint("ViewConstructor")
public class AnchoredFteOverlay extends FteOverlay {
    /**
     * Cached anchor view. It stays null while no live activity is found or the id is absent, and
     * getAnchorView retries the lookup on later calls.
     */
    protected View anchorView;
    /**
     * Link to next allowed in FTE chain overlay
     */
    protected AnchoredFteOverlay chainedOverlay;
    @LayoutRes
    private int layoutRes;
    @IdRes
    protected int anchorIdRes;

    public AnchoredFteOverlay(@NonNull Context context, @LayoutRes int layoutRes, @IdRes int anchorIdRes) {
        super(context);

        this.layoutRes = layoutRes;
        this.anchorIdRes = anchorIdRes;

        setupViews();

        // Position the views once after the first layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        positionViews();

                        // Removing the listener makes positioning one-shot, so later layout passes
                        // do not call positionViews again.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    private void setupViews() {
        anchorView = getAnchorView();

        setContentView(layoutRes);
    }

    private View getAnchorView() {
        if(anchorView != null) {
            return anchorView;
        }

        Activity activity = getAttachedActivity();
        if (activity != null) {
            anchorView = activity.findViewById(anchorIdRes);
        }

        return anchorView;
    }

    /** A tap anywhere on the overlay dismisses it. */
    @Override
    protected void onOverlayClick() {
        dismiss();
    }

    protected void dismiss() {
        removeFromParent();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
    }

    @Override
    protected void onTargetBoundsReady(RectF targetRect) {
        super.onTargetBoundsReady(targetRect);
    }

    /**
     * A destroyed activity counts as none, so no views are looked up in it or added to it.
     */
    protected Activity getAttachedActivity() {
        Activity activity = ActivityFinder.findActivity(getContext());
        if (activity != null && !activity.isDestroyed())
            return activity;
        return null;
    }

    @Override
    protected View getTargetView() {
        return getAnchorView();
    }

    /**
     * Perform positioning of views around target rectangle.
     */
    protected void positionViews() {
        // Subclasses should reposition views.
    }

    /**
     * Only stores the next overlay and returns this, so calls can be chained.
     */
    public AnchoredFteOverlay chain(AnchoredFteOverlay anchoredFteOverlay) {
        chainedOverlay = anchoredFteOverlay;

        return this;
    }

    public void showInActivity() {

        Activity activity = getAttachedActivity();
        if (activity == null) {
            return;
        }

        // Detaching first lets the overlay be shown again, because adding a view that still has a
        // parent throws IllegalStateException.
        removeFromParent();

        // root decorView - is an special case of content view in activity
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(this);
    }

    @Override
    protected void setIncreaseBound(int increaseBound) {
        super.setIncreaseBound(increaseBound);
    }
}

/*
 * Switches two containers, share and video, inside a ConstraintLayout between three arrangements.
 * The default puts them side by side, split at a guideline. The video layout fills the parent with
 * share and floats a small raised video view. The share layout does the reverse. Each method
 * clones the current constraints, edits only what it needs and then applies them after starting a
 * delayed transition, so the change animates. The floating view's corner comes from a gravity
 * setting, and sizeView gives its size.
 */
package app.ui.showable;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;

import app.compat.LocaleUtils;

public class RemoteViewLayout {
    /**
     * Shows both containers flat, with the guideline dividing them; START and END mirror on their
     * own, so RTL and left-to-right layouts tie the same edges to the guideline.
     */
    public static void applyDefault(ConstraintLayout parent) {
            // Cloning copies the parent's current constraints, so views and edges not touched
            // below keep their present state.
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(parent);

            boolean isRTL = LocaleUtils.isRtl(parent.getContext());

            if(!isRTL) {
                constraints.connect(R.id.remote_share_container, ConstraintSet.END, R.id.guideline, ConstraintSet.START, 0);
                constraints.connect(R.id.remote_share_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraints.connect(R.id.remote_video_container, ConstraintSet.START, R.id.guideline, ConstraintSet.END, 0);
                constraints.connect(R.id.remote_video_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            }
            else {
                constraints.connect(R.id.remote_share_container, ConstraintSet.END, R.id.guideline, ConstraintSet.START, 0);
                constraints.connect(R.id.remote_share_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraints.connect(R.id.remote_video_container, ConstraintSet.START, R.id.guideline, ConstraintSet.END, 0);
                constraints.connect(R.id.remote_video_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            }
            constraints.connect(R.id.remote_share_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraints.connect(R.id.remote_share_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            // A size of 0 means match-constraint: with the edges above, share stretches from the
            // parent's start to the guideline and from the parent's top to its bottom.
            constraints.constrainWidth(R.id.remote_share_container, 0);
            constraints.constrainHeight(R.id.remote_share_container, 0);
            // Elevation is reset to 0 because a floating layout may have raised this container
            // earlier.
            constraints.setElevation(R.id.remote_share_container, 0);

            constraints.connect(R.id.remote_video_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraints.connect(R.id.remote_video_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            constraints.constrainWidth(R.id.remote_video_container, 0);
            constraints.constrainHeight(R.id.remote_video_container, 0);
            constraints.setElevation(R.id.remote_video_container, 0);

            // Both containers are made visible whatever their earlier visibility was.
            constraints.setVisibility(R.id.remote_video_container, View.VISIBLE);
            constraints.setVisibility(R.id.remote_share_container, View.VISIBLE);
            // The transition has to begin before applyTo so it can record the old bounds and
            // animate to the new ones. Calling it after would make the layout jump.
            TransitionManager.beginDelayedTransition(parent);
            constraints.applyTo(parent);
    }

    /**
     * Makes share fill the parent at elevation 0 and floats the video view over it. Its vertical
     * edge uses marginTop or marginBottom, and its horizontal edge uses the call_self_view_margin
     * dimension.
     */
    public static void applyVideoLayout(ConstraintLayout parent, int marginTop, int marginBottom,
                                  int width, int height) {

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(parent);

        constraints.connect(R.id.remote_share_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraints.connect(R.id.remote_share_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraints.connect(R.id.remote_share_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraints.connect(R.id.remote_share_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraints.constrainWidth(R.id.remote_share_container, 0);
        constraints.constrainHeight(R.id.remote_share_container, 0);
        constraints.setElevation(R.id.remote_share_container, 0);

        // Clearing drops every earlier video constraint, such as the full-parent edges from the
        // share layout. Only one vertical and one horizontal edge are set below, so the view is
        // pinned to a corner instead of stretched.
        constraints.clear(R.id.remote_video_container);

        int videoPosition = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getVideoViewGravity();
        // This is a bit test, not equality. Gravity.BOTTOM (0x50) & Gravity.TOP (0x30) gives 0x10,
        // not 0x30, so bottom gravity takes the else branch.
        if ((videoPosition & Gravity.TOP) == Gravity.TOP) {
            constraints.connect(R.id.remote_video_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, marginTop);
        }
        else{
            constraints.connect(R.id.remote_video_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
        }
        // Gravity.END (0x00800005) & Gravity.START (0x00800003) gives 0x00800001, so END goes to
        // the else branch. A plain LEFT (3) lacks the relative bit and also lands there.
        if ((videoPosition & Gravity.START) == Gravity.START){
            constraints.connect(R.id.remote_video_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, parent.getResources().getDimensionPixelSize(R.dimen.call_self_view_margin));
        }
        else {
            constraints.connect(R.id.remote_video_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, parent.getResources().getDimensionPixelSize(R.dimen.call_self_view_margin));
        }
        sizeView(parent.getResources(), width, height, constraints, R.id.remote_video_container);

        // The raised elevation draws the video view above the flat share container.
        constraints.setElevation(R.id.remote_video_container, parent.getResources().getDimensionPixelSize(R.dimen.tab_layout_elevation));

        TransitionManager.beginDelayedTransition(parent);
        constraints.applyTo(parent);
    }

    /**
     * Mirrors applyVideoLayout with the roles swapped: share floats in the corner chosen by the
     * share gravity setting, and video fills the parent beneath it.
     */
    public static void applyShareLayout(ConstraintLayout parent, int marginTop, int marginBottom, int width, int height) {
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(parent);

        constraints.clear(R.id.remote_share_container);

        int sharePosition = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getShareViewGravity();
        if ((sharePosition & Gravity.TOP) == Gravity.TOP) {
            constraints.connect(R.id.remote_share_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, marginTop);
        }
        else{
            constraints.connect(R.id.remote_share_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
        }

        if ((sharePosition & Gravity.START) == Gravity.START){
            constraints.connect(R.id.remote_share_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, parent.getResources().getDimensionPixelSize(R.dimen.call_self_view_margin));
        }
        else {
            constraints.connect(R.id.remote_share_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, parent.getResources().getDimensionPixelSize(R.dimen.call_self_view_margin));
        }
        sizeView(parent.getResources(), width, height, constraints, R.id.remote_share_container);

        constraints.setElevation(R.id.remote_share_container, parent.getResources().getDimensionPixelSize(R.dimen.tab_layout_elevation));

        // Video is stretched over the whole parent at elevation 0 so it sits under the floating
        // share view.
        constraints.connect(R.id.remote_video_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraints.connect(R.id.remote_video_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraints.connect(R.id.remote_video_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraints.connect(R.id.remote_video_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraints.constrainWidth(R.id.remote_video_container, 0);
        constraints.constrainHeight(R.id.remote_video_container, 0);
        constraints.setElevation(R.id.remote_video_container, 0);

        TransitionManager.beginDelayedTransition(parent);
        constraints.applyTo(parent);
    }

    // Fits the longer side to the large self view width and keeps the aspect ratio
    public static void sizeView(Resources resources, int width, int height, ConstraintSet constraints, int constrainId){

        // The variable named margin holds the target length for the longer side in pixels, not a
        // margin.
        int margin = resources.getDimensionPixelSize(R.dimen.call_self_view_large_width);

        // Example with a dimension of 200: for 1280x720, the width becomes 200 and the height
        // becomes 200*720/1280 = 112, with integer division dropping the .5.
        if (width > height){
            constraints.constrainWidth(constrainId, margin);
            // This guard avoids dividing by zero.
            if (width > 0) {
                constraints.constrainHeight(constrainId, (margin * height / width));
            }
        } else {
            // When width and height are both 0, this branch leaves the width unchanged and sets
            // only the height.
            if (height > 0) {
                constraints.constrainWidth(constrainId, (margin * width / height));
            }
            constraints.constrainHeight(constrainId, margin);
        }
    }
}

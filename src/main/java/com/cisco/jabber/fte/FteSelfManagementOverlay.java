/*
 * Decides which first-use hint to show for self management, and draws the self-management overlay.
 * That overlay is a dim full-screen layer with a circular hole over the avatar view and a
 * container placed just below it. createSelfManagementOverlay uses the mode and the settings flags
 * to pick a create-space tooltip, this overlay chained to the room-list overlay, the room-list
 * overlay alone, or nothing. Tapping this overlay marks it started and then shows whatever was
 * chained, so the two tutorials appear in sequence.
 */
package com.cisco.jabber.fte;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.compat.DensityUtils;
import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ResourceUtils;

/**
 * Full screen tutorial overlay for self management
 * Chains the room list overlay after it
 */
@SuppressLint("ViewConstructor")
public class FteSelfManagementOverlay extends AnchoredFteOverlay {

    private final Paint clearPaint = new Paint();

    public FteSelfManagementOverlay(@NonNull Context context, @LayoutRes int layoutId, @IdRes int anchorViewId) {
        super(context, layoutId, anchorViewId);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    /**
     * The branches run in this order: a null context gives null. checkAppStatus or an extra-large
     * screen marks the tutorial started and gives null. In Teams mode, the create-space tooltip is
     * returned until its flag is set. Otherwise this overlay is returned until its flag is set,
     * and after that the room-list overlay is returned until its own flag is set.
     */
    @Nullable
    public static AnchoredFteOverlay createSelfManagementOverlay(Context context) {
        if (context == null) {
            return null;
        }

        if (JabberUtils.checkAppStatus(context) || ViewUtils.isXLargeScreen(context)) {
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSelfManagementFteStarted();
            return null;
        } else {
            if (ChatUtils.isTeamsMode()) {
                if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCreateSpaceFteStarted()) {
                    return CreateSpaceTooltip.create(context);
                }
            } else {
                if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSelfManagementFteStarted()) {
                    FteSelfManagementOverlay fteSelfManagementOverlay = new FteSelfManagementOverlay(context, R.layout.fte_layout_self_management, R.id.avatar);
                    // chain can receive null when the room-list overlay is not needed;
                    // onOverlayClick checks chainedOverlay before showing it.
                    return fteSelfManagementOverlay.chain(FteRoomListOverlay.createRoomListOverlay(context));
                } else if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRoomListFteStarted()) {
                    return FteRoomListOverlay.createRoomListOverlay(context);
                }
            }
            return null;
        }
    }

    @Override
    protected void onOverlayClick() {
        super.onOverlayClick();

        // The flag is written before the chained overlay is shown, so later factory calls go
        // straight to the room-list branch.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSelfManagementFteStarted();

        if (chainedOverlay != null) {
            chainedOverlay.showInActivity();
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // fill the screen with the overlay background
        canvas.drawColor(ResourceUtils.getColor(R.color.fte_background));

        View anchorView = getTargetView();
        if (anchorView != null) {
            int[] location = new int[2];
            // Both the hole's center offsets and its radius come from the anchor's width. A
            // 120px-wide avatar at (40, 200) gives a 60px circle centered at (100, 260).
            anchorView.getLocationInWindow(location);
            final float cX = anchorView.getWidth() / 2f;
            final float cY = anchorView.getWidth() / 2f;
            canvas.drawCircle(location[0] + cX, location[1] + cY, cX, clearPaint);
        }
    }

    @Override
    protected void positionViews() {
        View anchorView = getTargetView();
        if (anchorView != null) {
            View selfManagementContainer = findViewById(R.id.fte_self_management_container);

            int[] location = new int[2];
            anchorView.getLocationInWindow(location);

            // Puts the container's top 13dp above the anchor's bottom edge so it overlaps the
            // avatar. Unlike the room-list overlay, nothing happens when the anchor is missing.
            selfManagementContainer.setY(location[1] + anchorView.getHeight() - DensityUtils.dpToPx(getContext(), 13));
        }
    }

}

/*
 * Builds and lays out a full-screen tutorial overlay that dims the screen, cuts a round hole over
 * the room-list anchor view and places a hint container with an arrow above that anchor.
 * createRoomListOverlay decides whether the overlay is needed at all. positionViews and
 * drawContent override hooks of AnchoredFteOverlay. A tap through onOverlayClick records the
 * room-list tutorial as started in the settings delegate, so the factory returns null from then
 * on. That settings flag is also read by the self-management overlay, which can chain this overlay
 * after itself.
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
import app.compat.LocaleUtils;
import app.compat.ViewUtils;
import app.startup.DynamicUIUtil;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ResourceUtils;

/**
 * Full screen tutorial overlay for the room list
 * Tutorial displays until the room list tutorial has been marked as shown
 */
@SuppressLint("ViewConstructor")
public class FteRoomListOverlay extends AnchoredFteOverlay {

    /**
     * Paint whose CLEAR transfer mode erases pixels instead of painting them; it cuts the anchor's
     * circle out of the dim background.
     */
    private final Paint clearPaint = new Paint();

    /**
     * Passes the layout and anchor id to the base class, then configures clearPaint; anti-aliasing
     * smooths the edge of the cut-out circle.
     */
    public FteRoomListOverlay(@NonNull Context context, @LayoutRes int layoutId, @IdRes int anchorViewId) {
        super(context, layoutId, anchorViewId);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    /**
     * Returns null for a null context. It also returns null when checkAppStatus is true or the
     * screen is extra large, but in that case it first marks the tutorial started so the overlay
     * is skipped for good. Otherwise it creates an overlay only if persistent chat on mobile is
     * enabled and the room-list tutorial has not been started yet.
     */
    @Nullable
    public static AnchoredFteOverlay createRoomListOverlay(Context context) {
        if (context == null) {
            return null;
        }

        if (JabberUtils.checkAppStatus(context) || ViewUtils.isXLargeScreen(context)) {
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markRoomListFteStarted();
            return null;
        }

        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isRoomListFteStarted()) {
                return new FteRoomListOverlay(context, R.layout.fte_layout_room_list, R.id.fte_room_list_id);
            }
        }
        return null;
    }

    @Override
    protected void onOverlayClick() {
        super.onOverlayClick();

        // The room list is the last overlay in the chain; mark it as shown
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markRoomListFteStarted();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // fill the screen with the overlay background
        canvas.drawColor(ResourceUtils.getColor(R.color.fte_background));

        // When no target view is found, only the dim fill is drawn and no hole is cut.
        View anchorView = getTargetView();
        if (anchorView != null) {
            int[] location = new int[2];
            // The hole is centered on the anchor by adding its window position to half its size; a
            // 48px-wide anchor at x=100 gives a hole centered at x=124.
            anchorView.getLocationInWindow(location);
            final float centerX = anchorView.getWidth() / 2f;
            final float centerY = anchorView.getHeight() / 2f;
            // The radius is a fixed 24dp whatever the anchor's size, so the hole is a 48dp-wide
            // circle.
            final float radius = DensityUtils.dpToPx(getContext(), 24);
            canvas.drawCircle(location[0] + centerX, location[1] + centerY, radius, clearPaint);
        }
    }

    @Override
    protected void positionViews() {
        View anchorView = getTargetView();
        if (anchorView != null) {
            // The result is used without a null check, so the layout must contain
            // fte_room_list_container.
            View roomListContainer = findViewById(R.id.fte_room_list_container);

            int[] location = new int[2];
            anchorView.getLocationInWindow(location);

            // Places the container so its bottom sits 13dp below the anchor's top edge and
            // overlaps it. For example, with the anchor top at 800px, a container height of 300px
            // and 13dp = 39px at 3x density, y = 800 - 300 + 39 = 539.
            roomListContainer.setY(location[1] - roomListContainer.getHeight() + DensityUtils.dpToPx(getContext(), 13));

            // Stays 0 unless the container is shifted below, so in that case the arrow offset is
            // left unchanged.
            float roomListX = 0;
            View arrowView = findViewById(R.id.fte_emoticon_arrow);

            boolean isRtL = LocaleUtils.isRtl(getContext());

            if (!isRtL && !DynamicUIUtil.isTablet(getContext()) && arrowView != null) { // shift the container only for LTR on phones
                float containerRight = roomListContainer.getX() + roomListContainer.getWidth();
                float anchorRight = location[0] + anchorView.getWidth();
                float rightPadding = DensityUtils.dpToPx(getContext(), 20);

                // Shifts the container only when the anchor's right edge reaches into the last
                // 20dp of the container. For example, with container x=0, width 600, padding 60px
                // and anchor right 580: 580 ≥ 540, so roomListX = 580 - 600 - 60 = -80, which is
                // clamped to 30 (half the padding).
                if (anchorRight >= containerRight - rightPadding) {
                    roomListX = anchorRight - roomListContainer.getWidth() - rightPadding;
                    if (roomListX <= 0) {
                        roomListX = rightPadding / 2;
                    }
                    roomListContainer.setX(roomListX);
                }
            }
            if (arrowView != null) {
                // Centers the arrow over the anchor in window coordinates, then subtracts
                // roomListX, treating the arrow's x as relative to the shifted container.
                float arrowX = location[0] + (anchorView.getWidth() - arrowView.getWidth()) / 2f;
                arrowX -= roomListX;
                arrowView.setX(arrowX);
            }

        } else {
            // A missing anchor is handled like a tap, so the room-list tutorial is marked started.
            onOverlayClick();
        }
    }

}

/*
 * Shows a first-time tip under a view whose id the caller passes in, with a transparent circle cut
 * over that view. The tip sits just below the anchor. On phones in left-to-right layouts its right
 * edge also lines up with the anchor's. Clicking sets the space-info flag and then shows
 * chainedOverlay if one is set, so this tip can lead into another overlay.
 */
package com.cisco.jabber.fte

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.getColor
import app.compat.DensityUtils
import app.compat.LocaleUtils
import app.compat.ViewUtils
import app.startup.DynamicUIUtil
import kotlin.jvm.JvmStatic

@SuppressLint("ViewConstructor")
class SpaceInfoTooltip(
        context: Context,
        @LayoutRes layout: Int,
        @IdRes anchorViewId: Int
) : AnchoredFteOverlay(context, layout, anchorViewId) {

    private val clearPaint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        isAntiAlias = true
    }

    override fun drawContent(canvas: Canvas) {
        canvas.drawColor(this.getColor(R.color.fte_background))
        val anchorView = targetView ?: return

        val targetViewLocation = IntArray(2)

        anchorView.getLocationInWindow(targetViewLocation)

        // All three values use the anchor's width, so the circle's diameter equals that width and
        // the circle touches the anchor's left and top edges. A width of 40 gives centre offset
        // (20, 20) and radius 20. On a taller anchor it covers only the top part.
        val cx = anchorView.width/2f
        val cy = anchorView.width/2f
        val cr = anchorView.width/2f

        canvas.apply {
            drawCircle(
                cx + targetViewLocation[0],
                cy + targetViewLocation[1],
                cr,
                clearPaint
            )
        }
    }

    override fun onOverlayClick() {
        super.onOverlayClick()
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSpaceInfoFteStarted()
        // This runs after the flag is set. When chainedOverlay is null, the click ends here.
        chainedOverlay?.showInActivity()
    }

    override fun positionViews() {
        val anchorView = targetView ?: return
        val tooltipView = findViewById<View>(R.id.fte_space_info_container)
        val targetViewLocation = IntArray(2)
        anchorView.getLocationInWindow(targetViewLocation)
        tooltipView.apply {
            // The tip starts 8dp above the anchor's bottom edge. With the anchor top at 120,
            // height 56 and 8dp = 16px, y = 160.
            y = targetViewLocation[1] +
                    anchorView.height -
                    DensityUtils.dpToPx(context, 8f).toFloat()
        }

        val isTablet = DynamicUIUtil.isTabletView(this)

        val isRtl = LocaleUtils.isRtl(context)
        // On tablets or in right-to-left layouts x is left where the layout put it.
        if (!isTablet && !isRtl) {
            tooltipView.apply {
                // The tip's right edge lands 1dp past the anchor's right edge. With anchor x 600,
                // width 56, 1dp = 2px and tip width 300, x = 600 + 56 + 2 - 300 = 358.
                x =
                    targetViewLocation[0] + anchorView.width + DensityUtils.dpToPx(
                        context,
                        1f
                    ).toFloat() - width
            }
        }
    }


    companion object {
        @JvmStatic
        fun create(context: Context?, anchorViewId: Int): AnchoredFteOverlay? {
            if (context != null && ChatUtils.isChatAvailable()) {
                // As in the other tips, an extra-large screen or a true app status marks the tip
                // as seen instead of building it.
                if (!JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context)) {
                    return if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                            .isSpaceInfoFteStarted()
                    ) {
                        SpaceInfoTooltip(context, R.layout.fte_layout_space_info, anchorViewId)
                    } else null
                }
                // The tip can't be shown here, so it is marked as seen.
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSpaceInfoFteStarted()
            }
            return null
        }
    }
}

/*
 * Dims the whole overlay and punches a transparent circle over the ECM target view. It then places
 * the tip above that view with its arrow flipped to point down. Both the factory and
 * showInActivity require the ECM service to be enabled. Showing sets the send-ECM flag, which
 * stops create from building the tip again.
 */
package com.cisco.jabber.fte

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
import app.compat.DensityUtils
import app.compat.ViewUtils
import kotlin.jvm.JvmStatic

internal class EcmTooltip(
        context: Context,
        @LayoutRes layout: Int,
        @IdRes anchorViewId: Int
) : AnchoredFteOverlay(context, layout, anchorViewId) {

    /**
     * CLEAR mode erases the pixels it covers in the dimmed background, and anti-aliasing smooths
     * the hole's edge.
     */
    private val clearPaint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        isAntiAlias = true
    }

    override fun drawContent(canvas: Canvas) {
        // The background is painted first. With no anchor, the screen stays dimmed with no hole.
        canvas.drawColor(context.getColor(R.color.fte_background))
        val anchorView = targetView ?: return

        val targetViewLocation = IntArray(2)

        anchorView.getLocationInWindow(targetViewLocation)

        val cx = anchorView.width / 2f
        val cy = anchorView.height / 2f
        // The radius is half the anchor's width minus 6dp, while the centre uses both width and
        // height. A 48 by 48 anchor at density 2 gives a centre offset of (24, 24) and a radius of
        // 24 - 12 = 12.
        val cr = cx - DensityUtils.dpToPx(context, 6f)

        canvas.apply {
            drawCircle(
                    cx + targetViewLocation[0],
                    cy + targetViewLocation[1],
                    cr,
                    clearPaint
            )
        }
    }

    override fun positionViews() {
        val anchorView = targetView ?: return
        val tooltipView = ViewUtils.findViewByIdGeneric<View>(this, R.id.fte_ecm_container) ?: return
        val targetViewLocation = IntArray(2)
        val arrow = ViewUtils.findViewByIdGeneric<View>(this, R.id.fte_ecm_arrow) ?: return
        anchorView.getLocationInWindow(targetViewLocation)
        tooltipView.apply {
            // The tip's bottom edge sits 14dp below the anchor's top, so the two overlap. With the
            // anchor top at 800, tip height 200 and 14dp = 28px, y = 628. Before the first layout
            // the height is 0, so the tip's top starts near the anchor.
            y = targetViewLocation[1] - height + DensityUtils.dpToPx(context, 14f).toFloat()
            // Left-aligns the tip with the anchor's left edge.
            x = targetViewLocation[0].toFloat()
        }
        arrow.apply {
            // Stops any running animation on the arrow before turning it 180 degrees so it points
            // down at the anchor below the tip.
            clearAnimation()
            rotation = 180f
        }
    }

    override fun showInActivity() {
        // When ECM is disabled, nothing is marked or shown, and the flag stays unset.
        if (JcfServiceManager.getInstance().getEcmService().isEcmEnabled()) {
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSendEcmFteStarted()
            super.showInActivity()
        }
    }


    companion object {
        @JvmStatic
        fun create(context: Context?): AnchoredFteOverlay? {
            if (context != null && ChatUtils.isChatAvailable()) {
                if (!JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context)) {
                    // Needs ECM enabled and the send-ECM flag unset. Either failing returns null
                    // without marking.
                    return if (JcfServiceManager.getInstance().getEcmService().isEcmEnabled() &&
                            !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSendEcmFteStarted()
                    ) {
                        EcmTooltip(context, R.layout.fte_layout_send_ecm, R.id.fte_ecm_target_id)
                    } else null
                }
                // The tip can't be shown here, so it is marked as seen.
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markSendEcmFteStarted()
            }
            return null
        }
    }
}

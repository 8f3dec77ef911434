/*
 * Base for tips that point at a floating-button-sized target. Subclasses provide the container and
 * arrow view ids. drawContent dims the overlay and clears a fixed 56dp circle centred on the
 * anchor, whatever the anchor's real size. positionViews raises the container above the anchor's
 * centre, aligns its right side near the anchor on most layouts, and then places the arrow
 * relative to the container.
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
import app.compat.DensityUtils
import app.compat.LocaleUtils
import app.compat.ViewUtils
import app.startup.DynamicUIUtil
import kotlin.math.max

@SuppressLint("ViewConstructor")
abstract class TargetTooltip(context: Context, @LayoutRes layout:Int, @IdRes anchorViewId: Int) :
        AnchoredFteOverlay(context, layout, anchorViewId) {

    private val clearPaint: Paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        isAntiAlias = true
    }

    /**
     * Both ids are looked up in this overlay's inflated layout. A missing container makes
     * positionViews do nothing, and a missing arrow only skips placing the arrow.
     */
    protected abstract val containerId:Int
    protected abstract val arrowId:Int

    override fun drawContent(canvas: Canvas) {
        canvas.drawColor(context.getColor(R.color.fte_background))
        val anchorView = targetView ?: return

        val targetViewLocation = IntArray(2)
        anchorView.getLocationInWindow(targetViewLocation)

        // The radius depends only on the 56dp constant. At density 2, 56dp = 112px, so the radius
        // is 56px.
        val cr = DensityUtils.dpToPx(context, FAB_SIZE_DP)/2f
        canvas.apply {
            drawCircle(
                    anchorView.width / 2f + targetViewLocation[0],
                    anchorView.height / 2f + targetViewLocation[1],
                    cr,
                    clearPaint
            )
        }
    }

    override fun positionViews() {
        val tooltipView = ViewUtils.findViewByIdGeneric<View>(this, containerId)
        val anchorView = targetView
        var targetViewLocation = IntArray(2)

        if (tooltipView!= null && anchorView!= null) {
            anchorView.getLocationInWindow(targetViewLocation)
            // The tip's bottom ends 28dp above the anchor's vertical centre. With the anchor top
            // at 900, height 112, 28dp = 56px and tip height 300, y = 900 + 56 - 56 - 300 = 600.
            tooltipView.apply {
                // Before the first layout the tooltip has no height yet, so a default one is used.
                y = targetViewLocation[1] +
                        anchorView.height/2 -
                        DensityUtils.dpToPx(context, 28f) -
                        if (height == 0) DensityUtils.dpToPx(context, FTE_SPLASH_HEIGHT).toFloat() else height.toFloat()
            }

            val isRtl = LocaleUtils.isRtl(context)
            val isTablet = DynamicUIUtil.isTabletView(this)
            val arrowView = ViewUtils.findViewByIdGeneric<View>(this, arrowId)
            // In left-to-right layouts, and on tablets, the right edge goes 20dp past the anchor's
            // right edge, but x never drops below 10. Anchor x 900, width 112, 20dp = 40px and tip
            // width 600 give x = 452.
            if (!isRtl || isTablet) {
                tooltipView.apply {
                    x = max(
                            10f,
                            targetViewLocation[0] + anchorView.width +
                                    DensityUtils.dpToPx(context, LARGE_EXTRA_OFFSET).toFloat() - width
                    )
                }
            }
            arrowView?.apply {
                // The arrow's offset inside the container is the anchor's x minus the container's
                // x plus half the arrow's width. Anchor x 900, container x 452 and arrow width 40
                // give 468.
                x = anchorView.x - tooltipView.x + width/2f
            }
        }
    }


    companion object {
        /**
         * All three constants are dp values, converted with DensityUtils.dpToPx where they are
         * used.
         */
        private const val FTE_SPLASH_HEIGHT = 157f
        private const val FAB_SIZE_DP = 56f
        private const val LARGE_EXTRA_OFFSET = 20f
    }
}

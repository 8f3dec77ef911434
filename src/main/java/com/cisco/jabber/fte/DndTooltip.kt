/*
 * Shows a first-time presence tip hanging below the self view container. positionViews places the
 * container just under the anchor and centres the arrow across the anchor's width. showInActivity
 * sets the check-presence flag before the overlay is shown, and the factory checks that flag, so
 * once shown the tip is not built again. The factory uses the same chat, app-status and
 * screen-size gates as the other tips.
 */
package com.cisco.jabber.fte

import android.annotation.SuppressLint
import android.content.Context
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

@SuppressLint("ViewConstructor")
class DndTooltip(
        context: Context,
        @LayoutRes layout: Int,
        @IdRes anchorViewId: Int
) : AnchoredFteOverlay(context, layout, anchorViewId) {

    override fun positionViews() {
        // If the anchor, container or arrow is missing, the method returns before moving anything,
        // so the views keep their layout positions.
        val anchorView = targetView ?: return
        val tooltipView = ViewUtils.findViewByIdGeneric<View>(this, R.id.fte_dnd_container) ?: return
        val targetViewLocation = IntArray(2)

        val arrow = ViewUtils.findViewByIdGeneric<View>(this, R.id.fte_dnd_arrow) ?: return
        anchorView.getLocationInWindow(targetViewLocation)
        tooltipView.apply {
            // The arrow's middle lines up with the anchor's bottom edge, then the tip moves 4dp
            // lower. For example, with the anchor top at 100, height 48, arrow height 20 and 4dp =
            // 8px, y = 100 + 48 - 10 + 8 = 146.
            y = targetViewLocation[1] +
                    anchorView.height -
                    arrow.height / 2.0f +
                    DensityUtils.dpToPx(context, 4f)
        }
        // Centres the arrow over a span as wide as the anchor, measured from the container's left
        // edge. An anchor 60 wide and an arrow 16 wide give x = 22.
        arrow.x = anchorView.width / 2.0f - arrow.width / 2.0f
    }

    override fun showInActivity() {
        // The flag is set before super.showInActivity runs, so it is stored even if showing does
        // not complete.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markCheckPresenceFteStarted()
        super.showInActivity()
    }


    companion object {
        @JvmStatic
        fun create(context: Context?): AnchoredFteOverlay? {
            if (context != null && ChatUtils.isChatAvailable()) {
                // A true app status or an extra-large screen marks the tip as seen without
                // creating it.
                if (!JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context)) {
                    return if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                            .isCheckPresenceFteStarted()
                    ) {
                        DndTooltip(context, R.layout.fte_layout_dnd, R.id.self_view_container)
                    } else null
                }
                // The tip can't be shown here, so it is marked as seen.
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markCheckPresenceFteStarted()
            }
            return null
        }
    }
}

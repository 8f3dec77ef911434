/*
 * Shows a first-time tip pointing at the start-chat button, taking its cutout drawing and
 * placement from TargetTooltip and supplying only its own container and arrow ids. The companion
 * factory decides whether a tip is built: it returns a tooltip only when the context is non-null,
 * chat is available, checkAppStatus is false, the screen is not extra large and the create-space
 * flag is still unset. Clicking the overlay sets that flag, so later create calls return null.
 */
package com.cisco.jabber.fte

import android.annotation.SuppressLint
import android.content.Context
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import app.compat.ViewUtils
import kotlin.jvm.JvmStatic

@SuppressLint("ViewConstructor")
internal class CreateSpaceTooltip(context: Context, layout: Int, anchorViewId: Int) :
    TargetTooltip(context, layout, anchorViewId) {

    override fun onOverlayClick() {
        super.onOverlayClick()
        // The flag is set after the base click handling, and from then on create returns null for
        // this tip.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markCreateSpaceFteStarted()
    }

    override val containerId: Int
        get() = R.id.fte_create_space_container

    override val arrowId: Int
        get() = R.id.fte_create_space_arrow


    companion object {
        @JvmStatic
        fun create(context: Context?): AnchoredFteOverlay? {
            if (context != null && ChatUtils.isChatAvailable()) {
                // If checkAppStatus is true or the screen is extra large, control falls through
                // and marks the flag. A null context or unavailable chat returns null without
                // marking.
                if (!JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context)) {
                    return if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                            .isCreateSpaceFteStarted()
                    ) {
                        // Anchored to the fab_start_chat view.
                        CreateSpaceTooltip(context, R.layout.fte_layout_create_space, R.id.fab_start_chat)
                    } else null
                }
                // The tip can't be shown here, so it is marked as seen.
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markCreateSpaceFteStarted()
            }
            return null
        }
    }
}

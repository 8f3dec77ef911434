package com.cisco.jabber.app

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.microsoft.intune.mam.client.view.MAMWindowManagement

/**
 * Controller class for StatusBar color.
 */
class StatusBarColorController(private val activity: FragmentActivity) {

    /**
     * Last value passed to setReconnecting; refreshStatusBar reuses it when only the container's
     * visibility has changed.
     */
    private var reconnecting: Boolean = false

    /**
     * Update statusBar color according current state
     *
     * @param reconnectingContainerVisible Indicate whether reconnecting container is visible.
     * @param afterReconnect               Current reconnecting state.
     */
    private fun updateStatusBarColor(reconnectingContainerVisible: Boolean, afterReconnect: Boolean) {
        // Each branch first checks the current color, so repeated calls in the same state leave
        // the window untouched. Visible container gets the reconnect color, a hidden container
        // while reconnecting gets the minimize color, and otherwise the theme is restored.
        if (reconnectingContainerVisible && !isStatusBarColor(R.color.im_reconnect_bar_bg)) {
            applyStatusBarColor(activity, R.color.im_reconnect_bar_bg)
        } else if (!reconnectingContainerVisible && afterReconnect && 
            !isStatusBarColor(R.color.minimize_bar_background)) {
            applyStatusBarColor(activity, R.color.minimize_bar_background)
        } else if (!reconnectingContainerVisible && !afterReconnect &&
            (isStatusBarColor(R.color.minimize_bar_background) ||
                isStatusBarColor(R.color.im_reconnect_bar_bg))
        ) {
            // Restores only when one of this class's two colors is showing, so a status bar color
            // set elsewhere is kept.
            restoreWindowStatusBar(activity)
        }
    }

    /**
     * Whether current statusBar color is same as the specified color.
     *
     * @param colorRes The color resource id to compare with.
     */
    private fun isStatusBarColor(colorRes: Int): Boolean {
        // Compares resolved ARGB values, so two resources that resolve to the same color count as
        // equal.
        return activity.window.statusBarColor == 
            ResourcesCompat.getColor(activity.resources, colorRes, activity.theme)
    }

    /**
     * Restore statusBar color and options for the window
     *
     * @param activity The activity whose window is restored.
     */
    @SuppressLint("ResourceType")
    private fun restoreWindowStatusBar(activity: Activity) {
        val attrs = intArrayOf(
            android.R.attr.windowDrawsSystemBarBackgrounds,
            android.R.attr.windowTranslucentStatus,
            android.R.attr.statusBarColor
        )
        // The getter indexes 0, 1 and 2 follow the order of attrs, so reordering the array changes
        // which value each read returns.
        val array = activity.theme.obtainStyledAttributes(attrs)

        // By default, not translucent
        val isTranslucentNavigation = array.getBoolean(0, false)
        val isTranslucentStatus = array.getBoolean(1, false)

        // Black status color by default
        val statusColor = array.getColor(2, Color.parseColor("#FF000000"))
        // Recycled only after all three values have been read.
        array.recycle()

        val window = activity.window
        if (isTranslucentNavigation) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else {
            MAMWindowManagement.clearFlags(window, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (isTranslucentStatus) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else {
            MAMWindowManagement.clearFlags(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        
        window.statusBarColor = statusColor
    }

    /**
     * Trigger event to apply statusBar color for the specified activity
     *
     * @param activity
     * @param colorRes The status color resource id from color table
     */
    private fun applyStatusBarColor(activity: Activity, colorRes: Int) {
        val color = ResourcesCompat.getColor(activity.resources, colorRes, activity.theme)
        val window = activity.window

        // The status bar color takes effect only with system bar backgrounds drawn and translucent
        // status cleared, so both flags are set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        MAMWindowManagement.clearFlags(window, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = color
    }

    /**
     * Called after the host app reconnected/disconnected.
     */
    fun setReconnecting(reconnecting: Boolean) {
        val visible = ViewUtils.isVisible(activity.findViewById(R.id.reconnecting_container_ll))
        updateStatusBarColor(visible, reconnecting)

        // Stored after the update, so the update uses the new argument rather than the old field.
        this.reconnecting = reconnecting
    }

    /**
     * Called when reconnecting container status changed.
     */
    fun refreshStatusBar(reconnectingContainerVisible: Boolean) {
        updateStatusBarColor(reconnectingContainerVisible, reconnecting)
    }
}

/*
 * PreviewPagerFragment implements this and gives itself to every page it creates, so a page
 * reaches the surrounding screen only through these calls.
 */
package com.cisco.jabber.im.chat.preview

/**
 * The screen around the preview pages: it shows the visible page's file and action, and its
 * controls.
 */
interface PreviewController {
    /**
     * The visible page's action, file name and size, and whether the file is a cloud file.
     */
    fun setActions(action: PreviewActions, name: String, size: String, isEcm: Boolean)

    fun showControls(show: Boolean)

    /**
     * A tap on the page's content shows or hides the controls.
     */
    fun onViewTap()
}

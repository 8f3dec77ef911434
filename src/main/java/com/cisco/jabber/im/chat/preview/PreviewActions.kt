/*
 * Passed to PreviewController.setActions; PreviewPagerFragment turns it into the action button's
 * label.
 */
package com.cisco.jabber.im.chat.preview

/**
 * What the preview's action does with the shown file: download it, open it, or save an image to
 * the gallery.
 */
enum class PreviewActions {
    DOWNLOAD,
    OPEN,
    EXPORT
}

/*
 * A thumbnail variant for blocked content: it inflates its own layout and shows blocked versions
 * of the OneDrive and SharePoint flag icons.
 */
package com.cisco.jabber.im.chat.views

import android.content.Context
import android.util.AttributeSet
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType
import com.cisco.jabber.utils.FileUtils
import app.compat.ViewUtils

open class BlockedContentThumbnailView : ContentThumbnailView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * This is called from the base constructor, so it must not depend on any state declared in
     * this subclass.
     */
    override fun getLayoutId(): Int {
        return R.layout.content_blocked_thumbnail
    }

    /**
     * Uses the same order as the base class, checking OneDrive first, then SharePoint, and
     * otherwise hiding the flag; it does nothing when no flag view is set.
     */
    override fun updateEcmFlag(fileType: SharedContentType) {
        val ecmFlag = getEcmFlagImage()
        if (ecmFlag != null) {
            if (FileUtils.isOneDriveType(fileType)) {
                ViewUtils.setVisibleOrGone(ecmFlag, true)
                ecmFlag.setImageResource(R.drawable.file_thumbnail_blocked_active_cloud)
            } else if (FileUtils.isSharePointType(fileType)) {
                ViewUtils.setVisibleOrGone(ecmFlag, true)
                ecmFlag.setImageResource(R.drawable.flag_blocked_sharepoint_small)
            } else {
                ViewUtils.setVisibleOrGone(ecmFlag, false)
            }
        }
    }
}

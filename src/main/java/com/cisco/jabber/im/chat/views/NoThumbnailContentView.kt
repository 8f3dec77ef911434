/*
 * A thumbnail variant that inflates a layout without a preview image and skips the base class's
 * border padding.
 */
package com.cisco.jabber.im.chat.views

import android.content.Context
import android.util.AttributeSet
import com.cisco.im.intune.R

class NoThumbnailContentView : ContentThumbnailView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.content_no_thumbnail
    }
}

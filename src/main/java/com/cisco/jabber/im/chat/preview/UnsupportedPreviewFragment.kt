/*
 * A FullScreenPreviewFragment with its own layout, which it fills through the base class's
 * showUnsupportedFileInfo.
 */
package com.cisco.jabber.im.chat.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cisco.im.intune.R

/**
 * Page of a file the preview cannot show: its icon and name.
 */
class UnsupportedPreviewFragment : FullScreenPreviewFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.full_screen_unsupported_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, so the base class has finished its own view setup first.
        showUnsupportedFileInfo()
    }
}

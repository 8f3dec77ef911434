/*
 * A FullScreenPreviewFragment whose view comes from FullScreenVideoPreviewBinding. It loads the
 * file's thumbnail with Glide and hands the play button to the base class's openOrDownload.
 */
package com.cisco.jabber.im.chat.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.FullScreenVideoPreviewBinding
import com.bumptech.glide.Glide

/**
 * Page of a video: its thumbnail with a play button, which opens the video once it is downloaded
 * and downloads it before that.
 */
class VideoPreviewFragment : FullScreenPreviewFragment() {

    /**
     * Set in onCreateView, which the framework calls before onViewCreated reads it.
     */
    private lateinit var binding: FullScreenVideoPreviewBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FullScreenVideoPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val thumbnail = previewFile?.thumbnail
        if (thumbnail != null) {
            // A non-empty local path wins; otherwise the thumbnail's image bytes are used, and
            // these may be null.
            val source: Any? = if (thumbnail.localUri.isNotEmpty()) thumbnail.localUri else thumbnail.image?.data
            Glide.with(this).load(source).into(binding.videoPreviewThumbnail)
        }
        binding.previewPlayButton.setOnClickListener { openOrDownload() }
        // Taps outside the play button go to the delegate, if one is set.
        binding.videoPreviewContainer.setOnClickListener { previewDelegate?.onViewTap() }
    }
}

/*
 * Feeds a list of image attachments into a RecyclerView, inflating one item view per holder. Every
 * holder gets the same listener, so taps on any row reach one place. Rows read the list by
 * position on each bind.
 */
package com.cisco.jabber.system.prt

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R

class ImageListAdapter(private val imageUriList: List<ImageAttachment>, private val listener: SendPrtItemListener) : RecyclerView.Adapter<ImageViewHolder>() {

    override fun getItemCount(): Int {
        return imageUriList.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(imageUriList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.prt_image_item_view, parent, false)
        return ImageViewHolder(itemView, listener)
    }
}

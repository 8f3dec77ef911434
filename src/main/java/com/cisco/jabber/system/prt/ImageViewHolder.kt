/*
 * Holds one attachment row: bind shows the image URI through the avatar loader. Clicks on the
 * thumbnail or the delete button go to the shared listener with the bound attachment, and the
 * listener tells them apart by the clicked view.
 */
package com.cisco.jabber.system.prt

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader

class ImageViewHolder(itemView: View, private val listener: SendPrtItemListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val imageView: ImageView
    private val deleteButton: ImageButton
    private var item: ImageAttachment? = null

    init {
        imageView = ViewCompat.requireViewById(itemView, R.id.prt_image_view)
        deleteButton = ViewCompat.requireViewById(itemView, R.id.delete_image)

        imageView.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
    }

    fun bind(item: ImageAttachment) {
        this.item = item
        AvatarLoader.showAvatarUri(imageView, item.imageUri)
    }

    override fun onClick(v: View) {
        // item is set only in bind, which the adapter calls before the row is shown; a click on a
        // holder that was never bound would throw here.
        listener.onImageItemAction(v, item!!)
    }
}

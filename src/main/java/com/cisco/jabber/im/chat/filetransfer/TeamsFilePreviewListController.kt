/*
 * Shows the files queued for sending in a conversation as a preview list. It keeps two lists:
 * files holds every previewed item and ecmFileInfos holds ECM entries; both are read from the
 * conversation when the controller is built. The RecyclerView is inflated from the stub on first
 * use. Add and thumbnail requests attach the adapter, while clear, copy and hasFiles treat an
 * unattached adapter as an empty list. Each add or remove notifies the adapter at the changed
 * position and then calls onFilesChanged. Delete buttons route back through FileDeleteListener to
 * the matching remove method.
 */
package com.cisco.jabber.im.chat.filetransfer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.jcf.contactservicemodule.Image
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfo
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.ecm.EcmImageInfo
import com.cisco.jabber.service.ecm.EcmParcelable
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.utils.FileIconResolver
import com.cisco.jabber.utils.Uri2Path

class TeamsFilePreviewListController(
    private val viewStub: ViewStub,
    private val listener: FilePreviewListener,
    private val imConversationDelegate: IMConversation
) {
    /**
     * The stub is inflated on first access to recyclerView, and a ViewStub can be inflated only
     * once, so every access must go through this lazy.
     */
    private val recyclerViewLazy = lazy {
        val view = viewStub.inflate()
        view.findViewById<RecyclerView>(R.id.chat_file_preview_list)
    }

    private val recyclerView: RecyclerView by recyclerViewLazy

    private val adapterLazy = lazy { FilePreviewAdapter() }

    private val adapter: FilePreviewAdapter by adapterLazy

    /**
     * Until this is true, clearFiles, copyFiles and hasFiles act as if there were no files, even
     * when files already holds items.
     */
    private var adapterAttached = false
    private var files = imConversationDelegate.pendingEcmFiles
    private var ecmFileInfos = imConversationDelegate.ecmFileInfos

    interface FilePreviewListener {
        fun onFilesChanged()
    }

    private fun attachAdapter() {
        if (!adapterAttached) {
            recyclerView.adapter = adapter
            adapterAttached = true
        }
    }

    /**
     * Removes only the first entry whose itemId matches; breaking right after removeAt also stops
     * the loop from iterating over the changed list.
     */
    private fun removeEcmFileInfoById(id: String) {
        for ((index, ecmFile) in ecmFileInfos.withIndex()) {
            if (ecmFile.itemId == id) {
                ecmFileInfos.removeAt(index)
                break
            }
        }
    }

    /**
     * Adds to both lists, up to 10 files; at the limit the call does nothing and no listener
     * fires. With 9 files, the new one lands at index 9 and notifyItemInserted(9) is sent.
     */
    fun addEcmFile(ecmFileInfo: EcmFileInfo, result: EcmParcelable) {
        attachAdapter()
        if (files.size < 10) {
            files.add(result)
            ecmFileInfos.add(ecmFileInfo)
            adapter.notifyItemInserted(files.size - 1)
            listener.onFilesChanged()
        }
    }

    /**
     * Adds only to files, so ecmFileInfos and files need not share indexes.
     */
    fun addFile(result: EcmParcelable) {
        attachAdapter()
        if (files.size < 10) {
            files.add(result)
            adapter.notifyItemInserted(files.size - 1)
            listener.onFilesChanged()
        }
    }

    fun canAddFile(): Boolean {
        return files.size < 10
    }

    fun clearFiles() {
        if (!adapterAttached) {
            return
        }
        files.clear()
        ecmFileInfos.clear()
        adapter.notifyDataSetChanged()
        listener.onFilesChanged()
    }

    fun copyFiles(): List<EcmParcelable> {
        // Returns a new ArrayList, so callers can change it without touching the preview list.
        return if (adapterAttached) ArrayList(files) else ArrayList()
    }

    fun hasFiles(): Boolean {
        return adapterAttached && files.size > 0
    }

    /**
     * Rebinds every row, then requests a download for each EcmImageInfo whose imageBytes is empty;
     * null bytes do not trigger a download.
     */
    fun requestMissingThumbnails() {
        if (files.isNotEmpty()) {
            attachAdapter()
            adapter.notifyDataSetChanged()
            for (file in files) {
                if (file is EcmImageInfo) {
                    if (file.imageBytes?.isEmpty() == true) {
                        val ecmService = JcfServiceManager.getInstance().ecmService
                        ecmService.downloadImage(file as EcmFileInfo)
                    }
                }
            }
        }
    }

    /**
     * A position of -1, which indexOf gives for an item not in files, makes this a no-op. The ECM
     * entry is matched by itemId rather than position because the two lists can have different
     * indexes.
     */
    fun removeEcmFile(ecmFileInfo: EcmFileInfo, position: Int) {
        if (position >= 0) {
            files.removeAt(position)
            removeEcmFileInfoById(ecmFileInfo.itemId)
            adapter.notifyItemRemoved(position)
            listener.onFilesChanged()
        }
    }

    /**
     * Only EcmImageInfo items have an ECM entry to drop, and it is looked up by fileId.
     */
    fun removeFileAt(file: EcmParcelable, position: Int) {
        if (position >= 0) {
            if (file is EcmImageInfo) {
                removeEcmFileInfoById(file.fileId)
            }
            files.removeAt(position)
            adapter.notifyItemRemoved(position)
            listener.onFilesChanged()
        }
    }

    /**
     * Every matching image gets the new bytes, not just the first; a null image changes nothing.
     */
    fun updateImage(ecmFileId: String, image: Image?) {
        for ((index, file) in files.withIndex()) {
            if (file is EcmImageInfo && file.fileId == ecmFileId && image != null) {
                file.imageBytes = image.data
                adapter.notifyItemChanged(index)
            }
        }
    }

    private inner class FilePreviewAdapter : RecyclerView.Adapter<FileViewHolder>() {

        // 0 - file
        // 1 - image
        override fun getItemViewType(position: Int): Int {
            // Anything that is not a Uri2Path.SelectedFile counts as an image, so the bind cast to
            // EcmImageInfo expects files to hold only these two kinds.
            return if (files[position] !is Uri2Path.SelectedFile) 1 else 0
        }

        override fun getItemCount(): Int {
            return files.size
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            if (getItemViewType(position) == 1) {
                val file = files[position] as EcmImageInfo
                holder.bindImage(file)
            } else {
                val file = files[position] as Uri2Path.SelectedFile
                holder.bindFile(file)
            }
        }

        /**
         * Both view types share one row layout; bindImage and bindFile decide what the row shows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.prt_image_item_view, parent, false)
            return FileViewHolder(view, FileDeleteListener(this@TeamsFilePreviewListController))
        }
    }

    // common avatar thumbnail for files

    private class FileViewHolder(itemView: View, listener: OnDeleteListener) : RecyclerView.ViewHolder(itemView) {
        private lateinit var item: EcmParcelable

        private val imageViewLazy = lazy { itemView.findViewById<ImageView>(R.id.prt_image_view) }

        private val imageView: ImageView by imageViewLazy

        private val ecmTypeLazy = lazy { itemView.findViewById<ImageView>(R.id.ecm_preview_icon) }

        private val ecmType: ImageView by ecmTypeLazy

        private val deleteButtonLazy = lazy { itemView.findViewById<ImageButton>(R.id.delete_image) }

        private val deleteButton: ImageButton by deleteButtonLazy

        /**
         * The listener is attached once per holder and reports the item bound most recently, so a
         * recycled row deletes its current item.
         */
        init {
            deleteButton.setOnClickListener { listener.onDeleteClicked(item) }
        }

        fun bindImage(item: EcmImageInfo) {
            this.item = item
            ViewUtils.setVisibleOrGone(ecmType, true)

            if (item.fileType == EcmImageInfo.EcmFileType.ONE_DRIVE) {
                ecmType.setImageResource(R.drawable.ios_bottom_tab_onedrive)
            } else if (item.fileType == EcmImageInfo.EcmFileType.SHARE_POINT) {
                ecmType.setImageResource(R.drawable.ic_sharepoint)
            } else {
                ViewUtils.setVisibleOrGone(ecmType, false)
            }

            // The row is reset to the placeholder first so a recycled row with no bytes does not
            // keep the previous image.
            imageView.setImageResource(R.drawable.ic_placeholder_thumbnail)
            if (item.imageBytes?.isNotEmpty() == true) {
                AvatarLoader.showAvatarBytes(imageView, item.imageBytes)
            }
        }

        fun bindFile(item: Uri2Path.SelectedFile) {
            this.item = item
            ViewUtils.setVisibleOrGone(ecmType, false)
            if (item.thumbnailPath != null) {
                AvatarLoader.loadAvatarFile(imageView, item.thumbnailPath)
            } else {
                // Any avatar load on this view is stopped before the view shows the file-type icon
                // for the path.
                AvatarLoader.cancelAvatarLoad(imageView)
                imageView.setImageResource(FileIconResolver.getIconResourceForName(item.path))
            }
        }
    }

    private interface OnDeleteListener {
        fun onDeleteClicked(item: EcmParcelable)
    }

    companion object {
        private class FileDeleteListener(private val controller: TeamsFilePreviewListController) : OnDeleteListener {
            override fun onDeleteClicked(item: EcmParcelable) {
                // EcmFileInfo items go to removeEcmFile and all others to removeFileAt. Both get
                // their position from indexOf, so an item that is already gone gives -1 and is
                // ignored.
                if (item is EcmFileInfo) {
                    controller.removeEcmFile(item, controller.files.indexOf(item))
                } else {
                    controller.removeFileAt(item, controller.files.indexOf(item))
                }
            }
        }
    }
}

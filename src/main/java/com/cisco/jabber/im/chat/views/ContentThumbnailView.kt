/*
 * A card view that shows a chat attachment's preview image, with an optional file name, file size,
 * cloud-storage prefix and flag, a loading spinner, an upload progress bar and video or GIF
 * overlays. The constructor inflates the layout returned by getLayoutId, which subclasses
 * override, and then looks up the child views by id. Each image setter records its source in the
 * photo's tag and skips the reload when the same source is set again. setState decides which
 * overlays are visible, using the video and gif flags set beforehand. A disabled view gets a
 * translucent white wash drawn over its children.
 */
package com.cisco.jabber.im.chat.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.FileUtils
import app.compat.DensityUtils
import app.compat.ViewOutlines
import app.compat.ViewUtils
import java.util.Arrays

open class ContentThumbnailView : FrameLayout {
    /**
     * Read only in the ready branch of setState, so setVideo and setGif take effect only on the
     * next setState call.
     */
    private var video = false
    private var gif = false
    private val photo: ImageView
    /**
     * Mutable so that it can be swapped through setEcmFlagImage; both updateEcmFlag
     * implementations act on whatever is stored here.
     */
    private var ecmFlag: ImageView?
    private val fileNameView: TextView?
    private val spinner: ProgressBar?
    private val uploadProgress: ProgressBar
    private val playButton: View?
    private val gifOverlay: View?
    private var fileSizeView: TextView?
    private var ecmPrefixView: TextView?

    enum class State {
        // THUMBNAIL_READY is handled by the else branch of setState.
        GIF_READY, THUMBNAIL_READY, LOADING, UPLOADING
    }

    companion object {
        /**
         * The corner radius in dp for the photo outline, converted to pixels in the constructor.
         */
        private val RADIUS_DP = 3f
    }

    /**
     * A null or empty label hides the name view; any other text shows it.
     */
    fun setLabel(label: String?) {
        fileNameView?.text = label
        fileNameView?.visibility = if (TextUtils.isEmpty(label)) View.GONE else View.VISIBLE
    }

    /**
     * Shows the view only for a positive resource id; it never hides a view that is already
     * visible.
     */
    fun setLabel(labelRes: Int) {
        fileNameView?.setText(labelRes)
        if (labelRes > 0) {
            fileNameView?.visibility = View.VISIBLE
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // getLayoutId is virtual and runs here, before any subclass initializers, so overrides
        // must rely only on the base class and resources.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true)
        photo = findViewById(R.id.photo_thumbnail)
        ecmFlag = findViewById(R.id.ecm_file_flag)
        fileNameView = findViewById(R.id.file_name)
        spinner = findViewById(R.id.spinner)
        uploadProgress = findViewById(R.id.uploadProgress)
        playButton = findViewById(R.id.play_button)
        gifOverlay = findViewById(R.id.gif_overlay)
        fileSizeView = findViewById(R.id.file_size)
        ecmPrefixView = findViewById(R.id.ecm_prefix)

        // The rounded outline is enabled by clipToOutline, so the image corners are clipped to the
        // radius.
        val radius = DensityUtils.dpToPx(context, RADIUS_DP)
        photo.clipToOutline = true
        photo.outlineProvider = ViewOutlines.RoundedOutline(radius)
    }

    /**
     * Checks the disabled state changes by reading isEnabled view property and draws an overlay
     * over this view.
     */
    private fun drawDisabledOverlay(canvas: Canvas) {
        if (!this.isEnabled) {
            // 0x99 alpha over white gives a wash at about 60% opacity; it is drawn only while the
            // view is disabled.
            canvas.drawColor(0x99ffffff.toInt())
        }
    }

    /**
     * The base version also applies the border padding as a side effect, so subclasses that
     * override it get no padding.
     */
    @LayoutRes
    open fun getLayoutId(): Int {
        val padding = resources.getDimensionPixelSize(R.dimen.file_thumbnail_border_width)
        setPadding(padding, padding, padding, padding)
        return R.layout.content_thumbnail
    }

    fun loadFromPath(imagePath: String) {
        // The tag acts as a dedupe key shared by all image setters. Calling this twice with the
        // same path starts only one load, while a different source cancels the pending load first.
        if (photo.tag != imagePath) {
            AvatarLoader.cancelAvatarLoad(photo)
            AvatarLoader.showAvatarPhoto(photo, imagePath)
            photo.tag = imagePath
        }
    }

    fun loadFromUri(uri: String) {
        if (photo.tag != uri) {
            AvatarLoader.cancelAvatarLoad(photo)
            AvatarLoader.showAvatarFile(photo, uri)
            photo.tag = uri
        }
    }

    /**
     * Shows the file size and the ECM prefix for the given content type.
     */
    fun setFileInfo(type: SharedContentType, size: Long) {
        // The size is always formatted, even for types that show no ECM prefix.
        fileSizeView?.text = ChatUtils.formatFileSize(size)

        ecmPrefixView?.also {
            when {
                FileUtils.isOneDriveType(type) -> {
                    ViewUtils.setVisibleOrGone(it, true)
                    it.text = context.resources.getString(R.string.one_drive)
                }
                FileUtils.isSharePointType(type) -> {
                    ViewUtils.setVisibleOrGone(it, true)
                    it.text = context.resources.getString(R.string.share_point)
                }
                else -> it.visibility = View.GONE
            }
        }
    }

    /**
     * The overlay is drawn after the children so that it covers them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        drawDisabledOverlay(canvas)
    }

    fun setPlaceholder(id: Int, @ColorInt color: Int) {
        // The tag holds the resource id here, so repeating the same placeholder keeps the current
        // image and background.
        if (photo.getTag() != id) {
            AvatarLoader.cancelAvatarLoad(photo)
            photo.setImageResource(id)
            photo.setBackgroundColor(color)
            photo.tag = id
        }
    }

    /**
     * Writes into the existing layoutParams, so the view must already have params from a parent or
     * from inflation.
     */
    fun setSize(photoWidth: Int, photoHeight: Int) {
        layoutParams.height = photoHeight
        layoutParams.width = photoWidth
        requestLayout()
    }

    open fun updateEcmFlag(fileType: SharedContentType) {
        ecmFlag?.apply {
            when {
                FileUtils.isOneDriveType(fileType) -> {
                    ViewUtils.setVisibleOrGone(this, true)
                    setImageResource(R.drawable.file_thumbnail_active_cloud)
                }
                FileUtils.isSharePointType(fileType) -> {
                    ViewUtils.setVisibleOrGone(this, true)
                    setImageResource(R.drawable.flag_sharepoint_small)
                }
                else -> ViewUtils.setVisibleOrGone(this, false)
            }
        }
    }

    fun getEcmFlagImage(): ImageView? = ecmFlag

    fun setEcmFlagImage(image: ImageView?) {
        ecmFlag = image
    }

    fun setGif(gif: Boolean) {
        this.gif = gif
    }

    fun setImageDrawable(imageDrawable: Drawable) {
        if (photo.getTag() != imageDrawable) {
            AvatarLoader.cancelAvatarLoad(photo)
            photo.setImageDrawable(imageDrawable)
            photo.tag = imageDrawable
        }
    }

    /**
     * The value is passed straight to the progress bar, which is visible only in the UPLOADING
     * state.
     */
    fun setPercentProgress(percentProgress: Int) = uploadProgress.setProgress(percentProgress)

    /**
     * Each branch sets every overlay explicitly, so the result does not depend on the previous
     * state.
     */
    fun setState(state: State) {
        when (state) {
            State.GIF_READY -> {
                spinner?.visibility = View.GONE
                uploadProgress.visibility = View.GONE
                playButton?.visibility = View.GONE
                gifOverlay?.visibility = View.GONE
            }
            State.UPLOADING -> {
                spinner?.visibility = View.GONE
                uploadProgress.visibility = View.VISIBLE
                playButton?.visibility = View.GONE
                gifOverlay?.visibility = View.GONE
            }
            State.LOADING -> {
                spinner?.visibility = View.VISIBLE
                uploadProgress.visibility = View.GONE
                playButton?.visibility = View.GONE
                gifOverlay?.visibility = View.GONE
            }
            else -> {
                uploadProgress.visibility = View.GONE
                spinner?.visibility = View.GONE
                // Only this branch consults the video and gif flags.
                playButton?.visibility = if (video) View.VISIBLE else View.GONE
                gifOverlay?.visibility = if (gif) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Null or empty data clears the image only when a tag is present, which makes repeated clears
     * no-ops.
     */
    fun setThumbnailData(data: ByteArray?) {
        if (data == null || data.isEmpty()) {
            val oldData = photo.getTag()
            if (oldData != null) {
                AvatarLoader.cancelAvatarLoad(photo)
                photo.setImageDrawable(null)
                photo.tag = null
            }
            return
        }

        val oldData = photo.tag
        // Compares contents rather than references, so a new array with the same bytes does not
        // trigger a reload.
        if (oldData is ByteArray && Arrays.equals(oldData, data)) {
            return
        }

        AvatarLoader.showAvatarBytes(photo, data)
        // The tag keeps a reference to the caller's array for the next comparison.
        photo.tag = data
    }

    fun setVideo(video: Boolean) {
        this.video = video
    }

}

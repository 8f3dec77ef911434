/*
 * Describes one chat message attachment for preview: the message and file ids, its index within
 * the message, its type, its local and remote URIs, an optional thumbnail and an optional page
 * previewer. Download status is not stored here. It is read live through
 * downloadHelper.advancedFileInfo, which supplies the local path and state that isFileDownloaded
 * and clearCorruptFile act on. Only pages changes after construction: releasePreviewer deletes the
 * previewer and sets the field to null. Equality and hashing cover every constructor argument, so
 * releasing the previewer changes both the equality and the hash code of an instance.
 */
package com.cisco.jabber.im.chat.preview

import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState
import com.cisco.jabber.jcf.impresenceservicesmodule.FilePreviewer
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.MimeUtils.ContentType
import java.io.File

class PreviewFile {

    /**
     * File name.
     */
    private val fileName: String

    /**
     * Identifier of the message that carries the file.
     */
    val messageId: String

    /**
     * File identifier.
     */
    val fileId: String

    /**
     * Index of the content attachment within a message.
     */
    private val contentIndex: Int

    /**
     * File mime-type.
     */
    val mimeType: ContentType

    /**
     * Local file URI.
     */
    private val localUri: String

    /**
     * Remote file URI.
     */
    val remoteUri: String

    /**
     * Optional thumbnail of the file.
     */
    val thumbnail: PreviewFileThumbnail?

    /**
     * True if the file can be previewed.
     */
    val canBePreviewed: Boolean

    /**
     * Shared content type of the file.
     */
    val fileType: SharedContentType

    /**
     * Helper that provides the file's download information.
     */
    val downloadHelper: DownloadHelper

    /**
     * Returns an instance of the pages, if available.
     */
    var pages: FilePreviewer?
        private set

    /**
     * Every field is taken as given, with no validation, so blank ids or URIs are kept as they
     * are.
     */
    constructor(
            name: String,
            msgId: String,
            fileId: String,
            contentIndex: Int,
            mimeType: ContentType,
            localUri: String,
            remoteUri: String,
            thumbnail: PreviewFileThumbnail?,
            canBePreviewed: Boolean,
            fileType: SharedContentType,
            pages: FilePreviewer?,
            downloadHelper: DownloadHelper) {

        this.fileName = name
        this.messageId = msgId
        this.fileId = fileId
        this.contentIndex = contentIndex
        this.mimeType = mimeType
        this.localUri = localUri
        this.remoteUri = remoteUri
        this.thumbnail = thumbnail
        this.canBePreviewed = canBePreviewed
        this.fileType = fileType
        this.pages = pages
        this.downloadHelper = downloadHelper
    }

    /**
     * Deletes the local copy named by the download helper's current path, not by localUri; it does
     * nothing when that path is blank or no file exists there.
     */
    fun clearCorruptFile() {
        val path = localPath2
        if (!path.isBlank()) {
            val file = File(path)
            if (file.exists()) {
                Logger.log(
                        Logger.LoggerModule.IM,
                        PreviewFile::class.java,
                        "clearCorruptFile",
                        "clear file $fileId"
                )
                file.delete()
            }
        }
    }

    /**
     * The previewer is deleted before the field is cleared, and calling this again is a no-op
     * because pages is then null.
     */
    fun releasePreviewer() {
        pages?.delete()
        pages = null
    }

    fun getContentIndex(): Int = contentIndex

    /**
     * All twelve fields must match, including the mutable pages and the downloadHelper instance,
     * so two otherwise equal files stop matching once only one of them has released its previewer.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreviewFile) return false

        if (fileName != other.fileName) return false
        if (messageId != other.messageId) return false
        if (fileId != other.fileId) return false
        if (contentIndex != other.contentIndex) return false
        if (mimeType != other.mimeType) return false
        if (localUri != other.localUri) return false
        if (remoteUri != other.remoteUri) return false
        if (thumbnail != other.thumbnail) return false
        if (canBePreviewed != other.canBePreviewed) return false
        if (fileType != other.fileType) return false
        if (pages != other.pages) return false
        if (downloadHelper != other.downloadHelper) return false

        return true
    }

    /**
     * Read on every access from the helper's file info, so it reflects the download's current
     * state rather than the URI fixed at construction.
     */
    val localPath2: String
        get() = downloadHelper.advancedFileInfo.localPath

    /**
     * Uses the usual multiply-by-31 fold over the same fields as equals. Null thumbnail or pages
     * contribute 0, and canBePreviewed contributes 1 or 0.
     */
    override fun hashCode(): Int {
        var result = fileName.hashCode()
        result = 31 * result + messageId.hashCode()
        result = 31 * result + fileId.hashCode()
        result = 31 * result + contentIndex
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + localUri.hashCode()
        result = 31 * result + remoteUri.hashCode()
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (if (canBePreviewed) 1 else 0)
        result = 31 * result + fileType.hashCode()
        result = 31 * result + (pages?.hashCode() ?: 0)
        result = 31 * result + downloadHelper.hashCode()
        return result
    }

    val name: String get() = fileName

    /**
     * True only when all three checks pass: the state is DownloadCompleted, the path is not blank
     * and a file exists at that path. For example, if the state is completed but the file was
     * removed from disk, this returns false.
     */
    val isFileDownloaded: Boolean get() {
        val localPath = localPath2
        if (downloadHelper.advancedFileInfo.state == AdvancedFileState.DownloadCompleted
                && localPath.isNotBlank()) {
            val isDownloaded = File(localPath).exists()

            Logger.log(
                    Logger.LoggerModule.IM,
                    PreviewFile::class.java,
                    "isFileDownloaded",
                    "$isDownloaded"
            )

            return isDownloaded
        }
        return false
    }

    /**
     * Lists every field, including the URIs and the helper, for logging.
     */
    override fun toString(): String {
        return "PreviewFile(name=$fileName, msgId=$messageId, fileId=$fileId, contentIdx=$contentIndex, " +
                "mimeType=$mimeType, localUri=$localUri, remoteUri=$remoteUri, thumbnail=$thumbnail, " +
                "canBePreviewed=$canBePreviewed, fileType=$fileType, pages=$pages, downloadHelper=$downloadHelper)"
    }
}

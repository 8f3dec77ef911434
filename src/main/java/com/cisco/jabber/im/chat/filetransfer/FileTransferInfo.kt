/*
 * Holds the state of one chat file transfer: identity, local path, sizes, progress, state, content
 * type, transfer mode and error type. Most values are fixed at construction; only the flag, the
 * thumbnail info and the thumbnail state change afterwards. The transfer-mode checks compare
 * against AdvancedXferModeType. The media-kind checks pass the local path to FileIconResolver and
 * return false when that path is null or empty.
 */
package com.cisco.jabber.im.chat.filetransfer

import android.text.TextUtils
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedXferModeType
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferErrorType
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailState
import com.cisco.jabber.utils.FileIconResolver

class FileTransferInfo(
    val localPath: String?,
    private var flag: Boolean,
    val id: String,
    val fileName: String?,
    val mimeType: String?,
    val fileSize: Long,
    val transferredBytes: Long,
    private val progress: Int,
    val state: AdvancedFileState,
    val type: SharedContentType,
    private val transferType: AdvancedXferModeType,
    val fileTransferErrorType: FileTransferErrorType,
) {
    /**
     * Stays null until updateThumbnailInfo is called, since the setter is private.
     */
    var thumbnailInfo: FileThumbnail? = null
        private set
    var thumbnailState: ThumbnailState? = null

    fun isFlag(): Boolean {
        return flag
    }

    /**
     * Returns the same flag as isFlag.
     */
    fun isFlagged(): Boolean {
        return flag
    }

    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    fun updateThumbnailInfo(thumbnailInfo: FileThumbnail) {
        this.thumbnailInfo = thumbnailInfo
    }

    fun isAftTransfer(): Boolean {
        return transferType == AdvancedXferModeType.AFT
    }

    /**
     * A null or empty local path short-circuits to false before FileIconResolver is asked.
     */
    fun isGifFile(): Boolean {
        return !TextUtils.isEmpty(this.localPath) &&
                FileIconResolver.isGifFile(this.localPath)
    }

    fun isImageFile(): Boolean {
        return !TextUtils.isEmpty(this.localPath) &&
                FileIconResolver.isImageFile(this.localPath)
    }

    fun isP2pTransfer(): Boolean {
        return transferType == AdvancedXferModeType.P2P
    }

    fun isVideoFile(): Boolean {
        return !TextUtils.isEmpty(this.localPath) &&
                FileIconResolver.isVideoFile(this.localPath)
    }
}

/*
 * Mutable holder for one shared file's display and transfer state: name, path, size, sender
 * contact, content type, the linked FileTransfer, advanced file info and state, download progress,
 * remote URL and local path. Callers fill it through setters and read it back through getters.
 * isGif and isImage derive the file kind from the path.
 */
package com.cisco.jabber.im.teams.mode;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.jabber.im.chat.filetransfer.FileTransfer;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileState;
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType;
import com.cisco.jabber.utils.FileIconResolver;

public class FileTransferInfo {
    private String fileName;
    private String filePath;
    private Contact contact;
    private SharedContentType contentType;
    private FileTransfer transfer;
    /**
     * Held as a long so sizes above Integer.MAX_VALUE bytes fit.
     */
    private long fileSize;
    private AdvancedFileInfo fileInfo;
    private AdvancedFileState fileState;
    private boolean downloading;
    /**
     * Stored as given through setProgress; no range is enforced here.
     */
    private int progress;

    /**
     * downloadUrl is the remote source and localPath is the on-device location. The localPath
     * setter requires non-null, but the field starts out null.
     */
    private String downloadUrl;
    private String localPath;

    public AdvancedFileInfo getFileInfo() {
        return fileInfo;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Contact getContact() {
        return contact;
    }

    public SharedContentType getContentType() {
        return contentType;
    }

    public boolean isDownloading() {
        return downloading;
    }

    @Nullable
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public FileTransfer getTransfer() {
        return transfer;
    }

    public boolean isGif() {
        // Returns false for a null or empty path without calling the resolver; otherwise the file
        // kind comes from FileIconResolver applied to the path, not from contentType.
        return !TextUtils.isEmpty(filePath) && FileIconResolver.isGifFile(filePath);
    }

    public boolean isImage() {
        // Uses the same empty-path guard as isGif, so an unset filePath is never reported as an
        // image.
        return !TextUtils.isEmpty(filePath) && FileIconResolver.isImageFile(filePath);
    }

    public void setFileInfo(AdvancedFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(@Nullable String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(@Nullable String filePath) {
        this.filePath = filePath;
    }

    public void setContact(@NonNull Contact contact) {
        this.contact = contact;
    }

    public void setContentType(@NonNull SharedContentType contentType) {
        this.contentType = contentType;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setDownloadUrl(@Nullable String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setLocalPath(@NonNull String localPath) {
        this.localPath = localPath;
    }

    public void setFileState(@Nullable AdvancedFileState fileState) {
        this.fileState = fileState;
    }

    public void setTransfer(@Nullable FileTransfer transfer) {
        this.transfer = transfer;
    }
}

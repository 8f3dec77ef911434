// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One file of a file message, with its transfer state. */
public class AdvancedFileInfo {
    private final String id = UUID.randomUUID().toString();
    private final List<AdvancedFileInfoObserver> observers = new ArrayList<>();
    private final ThumbnailInfo thumbnail = new ThumbnailInfo();
    private String displayName = "";
    private String localPath = "";
    private String remotePath = "";
    private long totalBytes;
    private long transferPercent;
    private AdvancedFileState state = AdvancedFileState.NewCommingFile;
    private SharedContentType type = SharedContentType.Normal;
    private AdvancedXferModeType fileTransferMode = AdvancedXferModeType.AFT;
    private FileTransferErrorType fileTransferError = FileTransferErrorType.NoError;
    private boolean hasThumbnail;
    private ThumbnailState thumbnailState = ThumbnailState.None;

    AdvancedFileInfo() {
    }

    public void addObserver(AdvancedFileInfoObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(AdvancedFileInfoObserver observer) {
        observers.remove(observer);
    }

    private List<AdvancedFileInfoObserver> observers() {
        return new ArrayList<>(observers);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        if (!displayName.equals(this.displayName)) {
            this.displayName = displayName;
            for (AdvancedFileInfoObserver o : observers()) {
                o.OnDisplayNameChanged();
            }
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    /** Sets the file on this device; for a file still to be sent, its name and size follow from it. */
    public void setLocalPath(String localPath) {
        String path = localPath == null ? "" : localPath;
        if (path.equals(this.localPath)) {
            return;
        }
        this.localPath = path;
        for (AdvancedFileInfoObserver o : observers()) {
            o.OnLocalPathChanged();
        }
        if (state == AdvancedFileState.NewCommingFile && !path.isEmpty()) {
            File file = new File(path);
            setDisplayName(file.getName());
            setTotalBytes(file.length());
        }
    }

    public String getRemotePath() {
        return remotePath;
    }

    void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    void setTotalBytes(long totalBytes) {
        if (this.totalBytes != totalBytes) {
            this.totalBytes = totalBytes;
            for (AdvancedFileInfoObserver o : observers()) {
                o.OnTotalBytesChanged();
            }
        }
    }

    public long getTransferPercent() {
        return transferPercent;
    }

    void setTransferPercent(long transferPercent) {
        if (this.transferPercent != transferPercent) {
            this.transferPercent = transferPercent;
            for (AdvancedFileInfoObserver o : observers()) {
                o.OnTransferPercentChanged();
            }
        }
    }

    public AdvancedFileState getState() {
        return state;
    }

    void setState(AdvancedFileState state) {
        if (this.state != state) {
            this.state = state;
            for (AdvancedFileInfoObserver o : observers()) {
                o.OnStateChanged();
            }
        }
    }

    public SharedContentType getType() {
        return type;
    }

    void setType(SharedContentType type) {
        this.type = type;
    }

    public AdvancedXferModeType getFileTransferMode() {
        return fileTransferMode;
    }

    void setFileTransferMode(AdvancedXferModeType mode) {
        this.fileTransferMode = mode;
    }

    public FileTransferErrorType getFileTransferError() {
        return fileTransferError;
    }

    void setFileTransferError(FileTransferErrorType error) {
        this.fileTransferError = error;
    }

    public boolean getHasThumbnail() {
        return hasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }

    public ThumbnailInfo getThumbnail() {
        return thumbnail;
    }

    public ThumbnailState getThumbnailState() {
        return thumbnailState;
    }

    /** The thumbnail's picture has arrived. */
    void thumbnailLoaded(Image image) {
        hasThumbnail = true;
        thumbnail.setImgInfo(image);
        for (AdvancedFileInfoObserver o : observers()) {
            o.OnThumbnailChanged();
        }
        if (thumbnailState != ThumbnailState.Loaded) {
            thumbnailState = ThumbnailState.Loaded;
            for (AdvancedFileInfoObserver o : observers()) {
                o.OnThumbnailStateChanged();
            }
        }
    }
}

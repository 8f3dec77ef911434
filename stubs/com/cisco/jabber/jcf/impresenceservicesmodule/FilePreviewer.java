// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

import java.util.ArrayList;
import java.util.List;

/** The page previews of a sent document, as the server renders them (see ImServerSide.setFilePreviewPages). */
public class FilePreviewer {
    private final AdvancedFileInfo file;
    private final List<FilePreviewCallback> callbacks = new ArrayList<>();
    private boolean deleted;

    FilePreviewer(AdvancedFileInfo file) {
        this.file = file;
    }

    public String getFileId() {
        return file.getId();
    }

    public ThumbnailInfo getFileThumbnail() {
        return file.getThumbnail();
    }

    public long getNumOfPreviewPages() {
        return deleted ? 0 : ImServerSide.previewPages(file.getRemotePath()).size();
    }

    public void RegisterFilePreviewCallback(FilePreviewCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void UnregisterFilePreviewCallback(FilePreviewCallback callback) {
        callbacks.remove(callback);
    }

    /** Answers with the page's image; a page the server has not rendered is reported as failed. */
    public void FetchPagePreview(long pageIdx) {
        List<Image> pages = deleted ? new ArrayList<Image>() : ImServerSide.previewPages(file.getRemotePath());
        boolean found = pageIdx >= 0 && pageIdx < pages.size();
        Image image = found ? pages.get((int) pageIdx) : new Image();
        for (FilePreviewCallback callback : new ArrayList<>(callbacks)) {
            callback.OnPagePreviewFetched(pageIdx, image, found);
        }
    }

    public void delete() {
        deleted = true;
        callbacks.clear();
    }
}

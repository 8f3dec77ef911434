// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

/** A picture's thumbnail: size, where it is on disk, and its image once loaded. */
public class ThumbnailInfo {
    private int width;
    private int height;
    private String thumbnailPath = "";
    private Image imgInfo = new Image();

    ThumbnailInfo() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Image getImgInfo() {
        return imgInfo;
    }

    void setImgInfo(Image imgInfo) {
        this.imgInfo = imgInfo;
    }
}

// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.commonheadmodule;

/**
 * Width and height of an image, in pixels.
 */
public class ThumbnailSize {
    private int width;
    private int height;

    public ThumbnailSize() {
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
}

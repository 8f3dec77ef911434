// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * A contact's photo: the file it was read from and its bytes.
 */
public class Photo {
    private final String filePath;
    private final Image imageData;

    public Photo(String filePath, Image imageData) {
        this.filePath = filePath == null ? "" : filePath;
        this.imageData = imageData;
    }

    public String getFilePath() {
        return filePath;
    }

    public Image getImageData() {
        return imageData;
    }
}

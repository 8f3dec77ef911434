/*
 * Wraps a possibly null framework Image, fixed at construction, and reads its bytes on each
 * getImageData call rather than storing them.
 */
package com.cisco.jabber.im.chat.filetransfer;

import androidx.annotation.Nullable;

import com.cisco.jabber.jcf.contactservicemodule.Image;

/**
 * The bytes of a file's thumbnail image, as the framework delivered them.
 */
public final class ImageDataHolder {
    @Nullable
    private final Image image;

    public ImageDataHolder(@Nullable Image image) {
        this.image = image;
    }

    /**
     * The image's bytes, or null when there is no image.
     */
    @Nullable
    public byte[] getImageData() {
        return image != null ? image.getData() : null;
    }
}

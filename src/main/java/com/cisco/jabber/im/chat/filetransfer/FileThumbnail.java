/*
 * Implements FileTransfer by returning the holder given to the constructor, null included; width
 * and height are accepted but not stored.
 */
package com.cisco.jabber.im.chat.filetransfer;

import androidx.annotation.Nullable;

/**
 * A file's thumbnail as the file lists show it: its image. The framework's width and height come
 * along in the constructor; the rows size the image themselves.
 */
public final class FileThumbnail implements FileTransfer {
    @Nullable
    private final ImageDataHolder imageHolder;

    public FileThumbnail(long width, long height, @Nullable ImageDataHolder imageHolder) {
        this.imageHolder = imageHolder;
    }

    @Nullable
    @Override
    public ImageDataHolder getImageHolder() {
        return imageHolder;
    }
}

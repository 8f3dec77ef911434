/*
 * Single-method contract through which rows get a file's image holder, which may be null.
 */
package com.cisco.jabber.im.chat.filetransfer;

import androidx.annotation.Nullable;

/**
 * What a shared file's row shows of its transfer: the file's image, if it has one.
 */
public interface FileTransfer {
    @Nullable
    ImageDataHolder getImageHolder();
}

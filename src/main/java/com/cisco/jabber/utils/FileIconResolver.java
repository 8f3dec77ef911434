package com.cisco.jabber.utils;

import com.cisco.im.intune.R;

import java.io.File;

/**
 * Tells images, GIFs and videos apart by file name and picks the icon that stands for a file.
 */
public final class FileIconResolver {

    private FileIconResolver() {
    }

    public static boolean isImageFile(String path) {
        return MimeUtils.getContentType(path) == MimeUtils.ContentType.IMAGE;
    }

    public static boolean isGifFile(String path) {
        return "gif".equals(MimeUtils.getExtension(path));
    }

    public static boolean isVideoFile(String path) {
        return MimeUtils.getContentType(path) == MimeUtils.ContentType.VIDEO;
    }

    /** An image already stored on this device. */
    public static boolean isCachedImage(String path) {
        return path != null && isImageFile(path) && new File(path).isFile();
    }

    /** A video already stored on this device. */
    public static boolean isCachedVideo(String path) {
        return path != null && isVideoFile(path) && new File(path).isFile();
    }

    public static int getAltIconResource(MimeUtils.ContentType type) {
        if (type == MimeUtils.ContentType.IMAGE) {
            return R.drawable.icon_filetransfer_image;
        }
        if (type == MimeUtils.ContentType.VIDEO) {
            return R.drawable.icon_filetransfer_take_video;
        }
        return R.drawable.icon_filetransfer_file;
    }

    public static int getIconResourceForName(String name) {
        return getAltIconResource(MimeUtils.getContentType(name));
    }

    /** The placeholder shown where a file has no picture of its own. */
    public static int getThumbnailResourceForName(String name) {
        return isImageFile(name) ? R.drawable.ic_placeholder_thumbnail : getIconResourceForName(name);
    }
}

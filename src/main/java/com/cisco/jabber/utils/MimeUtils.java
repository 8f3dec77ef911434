/*
 * Sorts a file name into a ContentType and a MIME type by its extension alone, never reading the
 * file. getExtension isolates the extension, getMimeType looks it up in the platform MimeTypeMap,
 * and getContentType matches office and PDF extensions by name before falling back to the image or
 * video prefix of the MIME type.
 */
package com.cisco.jabber.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The kind and MIME type of a file, from the extension of its name.
 */
public final class MimeUtils {

    /** The kinds of file the preview screens tell apart. */
    public enum ContentType {
        IMAGE,
        VIDEO,
        PDF,
        POWERPOINT,
        WORD,
        EXCEL,
        OTHER
    }

    private MimeUtils() {
    }

    /** The extension of the name in lower case, without the dot; "" when it has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name: for "a.b/c", dot is 1 and slash is
        // 3, so the name has no extension.
        if (dot < 0 || dot < slash) {
            return "";
        }
        // Lower-casing with a fixed locale makes "PHOTO.JPG" give "jpg" on every device; a
        // trailing dot, as in "file.", gives an empty extension.
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The MIME type for the name's extension, or null when the extension is unknown. */
    public static String getMimeType(String name) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name));
    }

    public static ContentType getContentType(String name) {
        String extension = getExtension(name);
        // getExtension never returns null, so the switch on it cannot meet null.
        switch (extension) {
            case "pdf":
                return ContentType.PDF;
            case "ppt":
            case "pptx":
                return ContentType.POWERPOINT;
            case "doc":
            case "docx":
                return ContentType.WORD;
            case "xls":
            case "xlsx":
                return ContentType.EXCEL;
            default:
                break;
        }
        String mimeType = getMimeType(name);
        if (mimeType != null && mimeType.startsWith("image/")) {
            return ContentType.IMAGE;
        }
        if (mimeType != null && mimeType.startsWith("video/")) {
            return ContentType.VIDEO;
        }
        return ContentType.OTHER;
    }
}

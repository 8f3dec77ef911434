/*
 * Chooses where a saved file goes in the MediaStore and which columns describe it: getContentUri
 * picks the collection from the type given at construction, and the three other getters return
 * fixed MediaColumns names that are the same for every type.
 */
package com.cisco.jabber.utils;

import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

/**
 * The media store collection and column names for saving a file of one content type.
 */
@RequiresApi(29)
public class MediaStoreEntry {

    private final ContentType type;

    public MediaStoreEntry(ContentType type) {
        this.type = type;
    }

    public Uri getContentUri() {
        // Only ContentType.Images goes to the Images collection; every other type, null included,
        // falls through to Downloads.
        return type == ContentType.Images
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }

    public String getTitle() {
        return MediaStore.MediaColumns.TITLE;
    }

    public String getDisplayName() {
        return MediaStore.MediaColumns.DISPLAY_NAME;
    }

    public String getRelativePath() {
        return MediaStore.MediaColumns.RELATIVE_PATH;
    }
}

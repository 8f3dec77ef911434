/*
 * Static helpers for file and camera intents. createCaptureUri names a file in the cache's camera
 * folder and turns it into a content URI through FileUtils; the four public creators differ only
 * in prefix and extension. The caller attaches such a URI to a capture intent with
 * grantUriPermission and reads a picker's result back with getSelectedUris.
 */
package com.cisco.jabber.im.chat.filetransfer;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Intents and target files for picking files and for taking photos and videos: the camera writes
 * into a new file of the app's cache, handed out through the app's file provider.
 */
public final class FileTransferHelper {
    private static final String CAMERA_DIR = "camera";

    private FileTransferHelper() {
    }

    /**
     * Lets the user pick any openable file.
     */
    public static Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the choices to content that can
        // be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A content URI of a new empty file in the camera folder of the cache.
     */
    private static Uri createCaptureUri(String prefix, String extension) {
        Context context = JabberApplication.getApplication();
        File dir = new File(context.getCacheDir(), CAMERA_DIR);
        // The folder is made again whenever it is missing, for example after the cache was
        // cleared.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // Locale.US keeps the digits ASCII on any device locale; at time 1234 a photo name is
        // IMG_1234.jpg before it goes to FileUtils.getUniqueFilePath with the folder.
        String name = String.format(Locale.US, "%s_%d.%s", prefix, System.currentTimeMillis(), extension);
        File file = new File(FileUtils.getUniqueFilePath(dir, name));
        return FileUtils.getUriForFile(context, file);
    }

    public static Uri createPhotoUri() {
        return createCaptureUri("IMG", "jpg");
    }

    public static Uri createVideoUri() {
        return createCaptureUri("VID", "mp4");
    }

    /**
     * Target of a photo for the user's own avatar.
     */
    public static Uri createCameraUri() {
        return createCaptureUri("AVATAR", "jpg");
    }

    /**
     * Target of a photo that is cropped right after it was taken.
     */
    public static Uri createTempImageUri() {
        return createCaptureUri("TMP", "jpg");
    }

    /**
     * Every URI the picker returned: the clip data of a multiple choice, else the data URI; empty
     * for no result.
     */
    public static List<Uri> getSelectedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        // Clip data takes precedence over getData when both are set, and clip items without a URI
        // are skipped.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Makes the intent write its output to the URI and lets the receiving app read and write it.
     */
    public static void grantUriPermission(Intent intent, Uri outputUri) {
        if (outputUri == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The grant flags apply to the intent's data and clip data, not to its extras, so the
        // output URI is repeated as clip data for the receiving app to get access.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}

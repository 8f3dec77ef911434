/*
 * Builds the intents the chat screen uses to open the cached-file list and the image or video send
 * preview.
 */
package com.cisco.jabber.im.chat.filetransfer;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cisco.jabber.im.chat.filetransfer.cachedfile.CachedFileListActivity;

public class FileTransferIntents {

    public static Intent createCachedFilesIntent(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), CachedFileListActivity.class);
        // The cached-file list is told it was opened from a chat, not from settings.
        intent.putExtra("KEY_IS_FROM_SETTINGS", false);
        return intent;
    }

    public static Intent createPreviewIntent(Fragment fragment, String filePath){
        Intent intent = new Intent(fragment.getActivity(), FileTransferPreviewActivity.class);
        intent.putExtra("KEY_PREVIEW_FILE_PATH", filePath);
        // The preview copies this extra into its compressed-path field, so starting with null
        // makes it compress on demand instead of reusing an earlier result.
        intent.putExtra("KEY_COMPRESS_FILE_PATH", (String)null);
        return intent;
    }
}

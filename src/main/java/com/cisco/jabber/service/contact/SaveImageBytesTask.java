/*
 * Contact photo bytes are saved to a per-identity file in the photo cache directory on one shared
 * single-thread executor. Saves therefore run one at a time, in the order they were asked for. The
 * SavedImage result goes to the callback on that worker thread. The callback runs even when
 * nothing was written, with valid set to false.
 */
package com.cisco.jabber.service.contact;

import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the bytes of a contact photo to photoCache/&lt;identity&gt;.jpg on a worker thread and
 * tells the callback, on that thread, where the file is and whether it was written.
 */
public final class SaveImageBytesTask {

    public interface Callback {
        void onImageSaved(SavedImage savedImage);
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SaveImageBytesTask() {
    }

    public static void saveImageBytes(final String identity, final String uri, final byte[] data, final int length,
                                      final Callback callback) {
        executor.execute(() -> callback.onImageSaved(save(identity, uri, data, length)));
    }

    private static SavedImage save(String identity, String uri, byte[] data, int length) {
        String dir = JabberFilesManager.getInstance().getPhotoCacheDirPath();
        // The path is built even when dir is null, in which case File uses the child name alone,
        // so the SavedImage always carries a path.
        File file = new File(dir, identity + ".jpg");
        boolean valid = false;
        // Nothing is opened without a directory, data and a positive length; valid then stays
        // false.
        if (dir != null && data != null && length > 0) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // At most data.length bytes are written: a length of 500 with a 300-byte array
                // writes 300 bytes.
                out.write(data, 0, Math.min(length, data.length));
                valid = true;
            } catch (IOException e) {
                Logger.warn(Logger.LoggerModule.CONTACT, SaveImageBytesTask.class, "saveImageBytes",
                        "identity=%s, e=%s", identity, e);
            }
        }
        return new SavedImage(identity, uri, file.getAbsolutePath(), valid);
    }
}

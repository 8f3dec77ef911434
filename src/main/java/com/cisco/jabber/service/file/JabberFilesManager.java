/*
 * Manages the app's local file areas. These are lazily created cache directories under the app's
 * private files dir, plus an in-memory map of file-transfer states keyed by a string id. The map
 * is read by listCompletedFiles and hasPendingTransfer and pruned by the delete methods, which
 * then notify registered listeners. Static helpers copy a file into public pictures or another
 * directory, ask the media scanner to index it, and block the worker thread for up to five seconds
 * waiting on a CountDownLatch for the scan callback. clearCaches collects every known cache
 * directory and hands them to ClearDirTask. A clearing flag blocks further clearing requests until
 * resetClearing is called.
 */
package com.cisco.jabber.service.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.ContentType;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Uri2Path;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JabberFilesManager {
    /**
     * Created once in the static initializer below, so getInstance never returns null.
     */
    private static JabberFilesManager instance;
    /**
     * Each entry is keyed by an id and records a file name, a transfer status and a skipped flag.
     * Entries with skipped set are ignored by listCompletedFiles.
     */
    private final HashMap<String, CachedFileInfo> cachedFiles = new HashMap<>();
    private ArrayList<FileCacheListener> fileListeners;
    /**
     * Path fields start null and are filled on first use by their getters. clearCaches includes
     * received files, DCIM and photo cache only once their path has been resolved.
     */
    private String dcimPath;
    /**
     * Set by clearCaches and cleared only by resetClearing. Until then, every later clearCaches
     * call returns at once.
     */
    private boolean clearing = false;
    private String receivedFilesPath;
    private String photoCachePath;
    private String downloadCachePath;

    private JabberFilesManager() {

    }
    private String legacyReceivedPath;

    public enum CACHED_FILE_STATUS {
        IN_PROGRESS, COMPLETE, DELETED
    }

    static {
        instance = new JabberFilesManager();
    }

    public interface FileCacheListener {
        void onCachedFileChanged(String uuid, CachedFileInfo cachedFileInfo);
    }

    public static class CachedFileInfo {
        public String fileName;
        public CACHED_FILE_STATUS status;
        public boolean skipped;
    }

    /**
     * Blocks for up to 5 seconds waiting for the media scanner callback. Returns false when no
     * destination URI can be created or the copy fails; it returns true whether or not the scan
     * finishes in time.
     */
    @WorkerThread
    public static boolean exportToGallery(File file, String filename) {
        Uri destUri = FileUtils.createMediaUriWithFolder(JabberApplication.getApplication(), ContentType.Images, filename, Environment.DIRECTORY_PICTURES);
        if (destUri == null) {
            Logger.info(Logger.LoggerModule.CONTACT, JabberFilesManager.class, "exportToExternalGallery", "destUri: null");
            return false;
        }

        Logger.info(Logger.LoggerModule.CONTACT, JabberFilesManager.class, "exportToExternalGallery", "destUri:" + destUri.toString());

        final CountDownLatch latch = new CountDownLatch(1);

        Uri srcUrl = Uri.fromFile(file);
        if (!FileUtils.copyContentUri(JabberApplication.getApplication(), srcUrl, destUri, false)) {
            return false;
        }

        String[] paths = {Uri2Path.getPathFromUri(JabberApplication.getApplication(), destUri)};

        // The scan callback counts down the latch through onGalleryScanned, which releases the
        // wait below.
        MediaScannerConnection.scanFile(JabberApplication.getApplication(), paths, null, (s, uri) -> onGalleryScanned(latch, s, uri));

        try {
            // The wait result and any interrupt are ignored, so the method returns true after at
            // most about five seconds whether or not the scan completed.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * Returns false when the resolved target file cannot be created, for example when it already
     * exists, or when the copy throws; the error is then logged and nothing is scanned.
     */
    @WorkerThread
    public static boolean exportToStorage(File dir, File src, String fileName) {
        // getUniqueFile resolves a target name inside dir before createNewFile is called. The
        // latch is counted down by the scan callback after the copy.
        File file = ChatUtils.getUniqueFile(new File(dir, fileName));
        final CountDownLatch latch = new CountDownLatch(1);

        try {
            if (!file.createNewFile()) {
                Logger.info(Logger.LoggerModule.CONTACT, JabberFilesManager.class, "exportToExternalStorage", "create file failed");
                return false;
            }

            FileUtils.copyFile(src, file);

            MediaScannerConnection.scanFile(JabberApplication.getApplication(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    latch.countDown();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info(Logger.LoggerModule.CONTACT, JabberFilesManager.class, "exportToExternalStorage", "msg:" + e.getMessage());
            return false;
        }

        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return true;
    }

    public static File getPublicJabberDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jabber");
        // mkdirs returns false when the folder already exists, so isDirectory decides. Null is
        // returned only when the folder neither exists nor can be created.
        if (!file.mkdirs() && !file.isDirectory())
            return null;
        return file;
    }

    /**
     * Only builds the path and does not create the directory. getDownloadCacheDirPath creates it,
     * and clearCaches checks that it exists.
     */
    private File getDownloadCacheDir(){
        return new File(JabberApplication.getApplication().getFilesDir(), "downloadedFileCache");
    }

    public static JabberFilesManager getInstance() {
        return instance;
    }

    /**
     * Creates the directory on first call and caches its path. On failure it returns null without
     * caching, so the next call tries again.
     */
    private String getReceivedFilesDir() {
        if (receivedFilesPath == null) {
            File file = new File(JabberApplication.getApplication().getFilesDir(),
                    "receivedFiles");
            if (!file.exists() && !file.mkdirs()) {
                return null;
            }
            receivedFilesPath = file.getAbsolutePath();
        }
        return receivedFilesPath;
    }

    private static void onGalleryScanned(CountDownLatch latch, String s, Uri uri) {
        latch.countDown();
    }

    /**
     * Does not write to the media store itself: it resolves a shareable URI and MIME type and
     * passes them, with flag value 1, to FileUtils.openFileWithChooser.
     */
    public static void copyToMediaStore(Context context, File srcFile) {
        Uri srcUri = FileUtils.getFileUri(context, srcFile);
        String mimeType = FileUtils.getMimeType(srcFile);
        FileUtils.openFileWithChooser(context, srcUri, mimeType, 1);
    }

    public void addFileListener(FileCacheListener listener) {
        // The list is created on first registration, and a listener already present is not added
        // twice.
        if (fileListeners == null) {
            fileListeners = new ArrayList<>();
        }
        if (!fileListeners.contains(listener)) {
            fileListeners.add(listener);
        }
    }

    public void clearAllCaches() {
        clearCaches(true);
    }

    /**
     * clearAll decides only whether the photo cache is included. Example: with received, DCIM and
     * photo paths resolved and both private dirs present, false clears four dirs and true clears
     * five. Glide's memory cache is cleared here, before the directory task starts.
     */
    public void clearCaches(boolean clearAll) {
        if(clearing)
            return;
        clearing = true;
        List<String> paths = new ArrayList<>();
        if(!TextUtils.isEmpty(receivedFilesPath))
            paths.add(receivedFilesPath);

        if(!TextUtils.isEmpty(dcimPath))
            paths.add(dcimPath);
        // jabberTakePhoto
        File jabberTakePhotoDir = new File(JabberApplication.getApplication().getFilesDir(),
                "jabberTakePhoto");
        if (jabberTakePhotoDir.exists()) {
            paths.add(jabberTakePhotoDir.getAbsolutePath());
        }
        if(clearAll && !TextUtils.isEmpty(photoCachePath)) {
            paths.add(photoCachePath);
        }

        File fileRxTxDir = getDownloadCacheDir();
        if (fileRxTxDir.exists()) {
            paths.add(fileRxTxDir.getAbsolutePath());
        }
        Glide.get(JabberApplication.getApplication()).clearMemory();
        String[] pathsArray = new String[paths.size()];
        for(int i = 0; i < paths.size(); ++i) {
            pathsArray[i] = paths.get(i);
        }
        ClearDirTask.clearDir(clearAll, pathsArray);
    }

    public long getDirectorySize(File directory) {
        long size = 0;
        // listFiles returns null for an unreadable or missing directory, which then counts as 0
        // bytes. Subdirectories are summed recursively.
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getDirectorySize(files[i]);
                } else if (files[i].isFile()) {
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    @Deprecated
    public File getLegacyReceivedDir() {
        // When external storage is mounted, the path under its root is cached and the folder is
        // created if missing; the mkdirs result is not checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if(legacyReceivedPath == null) {
                legacyReceivedPath =
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Jabber/receivedFiles";
            }
            File file = new File(legacyReceivedPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        // attempt to fall back to internal storage
        return new File(getReceivedFilesDir());
    }

    public String getDownloadCacheDirPath(){
        // Creates the directory on first use and caches its absolute path. It returns null when
        // creation fails, leaving the cache empty for a retry.
        if (TextUtils.isEmpty(downloadCachePath)) {
            File file = getDownloadCacheDir();
            if (!file.exists() && !file.mkdirs()) {
                return null;
            }
            downloadCachePath = file.getAbsolutePath();
        }
        return downloadCachePath;
    }

    public String getPhotoCacheDirPath(){
        if (TextUtils.isEmpty(photoCachePath)) {
            File file = new File(JabberApplication.getApplication().getFilesDir(),
                    "photoCache");
            if (!file.exists() && !file.mkdirs()) {
                return null;
            }
            photoCachePath = file.getAbsolutePath();
        }
        return photoCachePath;
    }

    public File getReceivedFilesDirFile() {
        return new File(getReceivedFilesDir());
    }

    public File[] listCompletedFiles() {
        // A file is listed when a non-skipped entry with its name is COMPLETE, or when no
        // non-skipped entry names it. For example, "a.jpg" with only an IN_PROGRESS entry is
        // excluded, and with no entry at all it is included.
        final File[] files = getReceivedFilesDirFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean onFileSystem = false;
                for (CachedFileInfo cachedFileInfo : cachedFiles.values()) {
                    if (!cachedFileInfo.skipped && cachedFileInfo.fileName.equals(file.getName())) {
                        if (cachedFileInfo.status == CACHED_FILE_STATUS.COMPLETE) {
                            return true;
                        }
                        onFileSystem = true;
                    }
                }
                return !onFileSystem;
            }
        });

        // listFiles returns null when the directory cannot be read, so callers always get an
        // array, possibly empty.
        return files == null ? (new File[0]) : files;
    }

    public File getDcimDir() {
        // The path is resolved only while dcimPath is still null. When the external files dir is
        // unavailable, dcimPath stays null for the next call.
        if (dcimPath == null) {
            File dcimDir = JabberApplication.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM);
            if (dcimDir != null) {
                if (!dcimDir.exists()) {
                    dcimDir.mkdirs();
                }
                dcimPath = dcimDir.getAbsolutePath();
            }
        }
        return new File(dcimPath);
    }

    public boolean hasPendingTransfer() {
        // Returns on the first IN_PROGRESS entry, logging its file name; skipped entries count
        // too.
        for(CachedFileInfo cachedFileInfo : cachedFiles.values()) {
            if(cachedFileInfo.status == CACHED_FILE_STATUS.IN_PROGRESS) {
                Logger.debug(Logger.LoggerModule.IM, JabberFilesManager.class, "hasPendingFileTransfer", "has pending file: %s", cachedFileInfo.fileName);
                return true;
            }
        }
        return false;
    }

    public void resetClearing() {
        clearing = false;
    }

    /**
     * The map entry is removed even when the file cannot be deleted. Listeners are notified only
     * after a successful delete, with the file name as the id and an info whose fileName is null.
     */
    public void removeCachedFile2(String key, File file) {

        final String fileName = file.getName();

        cachedFiles.remove(key);
        boolean fileDeleted = file.delete();
        if (!fileDeleted) {
            return;
        }
        Logger.debug(Logger.LoggerModule.IM, this, "removeCachedFile()",
                "File deleted");
        final CachedFileInfo info = new CachedFileInfo();
        info.status = CACHED_FILE_STATUS.DELETED;
        if (fileListeners != null) {
            for (FileCacheListener listener : fileListeners) {
                listener.onCachedFileChanged(fileName, info);
            }
        }
    }

    // Deletes the given files, drops the cache entries of the deleted ones and notifies the listeners.
    public void deleteFiles(File[] files) {
        for (int i = 0; i < files.length; ++i) {
            String filename = files[i].getName();
            if (!files[i].delete()) {
                // a file that could not be deleted keeps its cache entries
                filename = null;
            }
            if(filename != null) {
                // The iterator's remove is used so entries can be dropped while looping. Every
                // entry whose fileName matches is removed, not just the first.
                for (Iterator<HashMap.Entry<String, CachedFileInfo>> cIter =
                        cachedFiles.entrySet().iterator();
                     cIter.hasNext(); ) {
                    HashMap.Entry<String, CachedFileInfo> entry = cIter.next();
                    if (entry.getValue().fileName.equals(filename)) {
                        cIter.remove();
                    }
                }
            }
        }
        // Listeners are notified once for the whole batch with an empty id, even if no file was
        // deleted.
        final CachedFileInfo info = new CachedFileInfo();
        info.status = CACHED_FILE_STATUS.DELETED;
        if (fileListeners != null) {
            for (FileCacheListener listener : fileListeners) {
                listener.onCachedFileChanged("", info);
            }
        }
    }

    public void removeFileListener(FileCacheListener listener) {
        if (fileListeners != null) {
            fileListeners.remove(listener);
        }
    }
}

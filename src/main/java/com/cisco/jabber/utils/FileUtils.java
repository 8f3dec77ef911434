/*
 * Static helpers for local files, content Uris and media: copying streams into files or content
 * Uris, writing bitmaps and strings to disk, deleting files, building collision-free file names,
 * making image and video thumbnails, looking up MIME types and FileProvider Uris, inserting
 * MediaStore entries, and opening a file in a chooser. Thumbnail creation chains getFileName,
 * getUniqueFilePath and saveBitmapAsJpeg into saveBitmap, and getUrisForPaths and getUriForFile
 * both go through getFileUri. Most failures are logged or printed and reported as false or null
 * rather than thrown; copyFile and copyStream are the exceptions and propagate IOException.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.startup.ToastHelper;
import com.cisco.im.intune.R;
import com.cisco.jabber.common.util.BitmapDecoder;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.impresenceservicesmodule.SharedContentType;
import com.cisco.jabber.providers.JabberFileProvider;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    private FileUtils() {
        //enforce static usage
    }

    /**
     * Any Throwable from close is logged, not rethrown, so this can run in finally blocks without
     * hiding the original exception.
     */
    public static void closeOutputStream(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable t) {
            Logger.warn(Logger.LoggerModule.JABBER, JabberUtils.class, "safeCloseStream", "Error closing stream " + t);
        }
    }

    /**
     * Takes ownership of inputStream: it is closed on every path once non-null, so callers must
     * not reuse it. A null stream returns before the file is opened, so no file is created.
     */
    public static void copyStreamToFile(InputStream inputStream, @NonNull File file) {
        if (inputStream == null) {
            return;
        }

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // The 32 KB buffer is reused for each read; only the first len bytes of each pass are
            // written.
            byte[] buffer = new byte[32768];
            for (int len; (len = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeOutputStream(outputStream);
            closeInputStream(inputStream);
        }
    }

    /**
     * compress is the Bitmap.compress quality, 0 to 100; 100 is used by both thumbnail writers.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, String path, int compress) {
        return saveBitmap(bitmap, path, CompressFormat.JPEG, compress);
    }

    /**
     * An existing file at path is deleted first, and missing parent directories are created only
     * when the file did not exist. Returns false when mkdirs fails or writing throws.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, CompressFormat format, int compress) {
        boolean rc = true;
        final File f = new File(path);
        File dir = f.getParentFile();
        if (f.exists()) {
            f.delete();
        } else if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        try {
            FileOutputStream fo = new FileOutputStream(f);
            bitmap.compress(format, compress, fo);
            fo.flush();
            fo.close();
        } catch (Exception e) {
            // A partly written file is removed, so a failed save leaves no truncated image behind.
            if (f.exists()) {
                f.delete();
            }
            e.printStackTrace();
            rc = false;
        }

        return rc;
    }

    /**
     * write file.
     *
     * @param fileName path string
     * @param value    string
     * @return true if the file was written
     */
    public static boolean writeStringToFile(String fileName, String value) {
        File file = new File(fileName);
        File dir = file.getParentFile();
        // A bare name such as "notes.txt" has no parent File, so it is rejected rather than
        // written to an unknown directory.
        if (dir == null) {
            return false;
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        boolean isSuccess = true;
        PrintWriter out = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // PrintWriter truncates any existing content, so the file ends up holding only value,
            // encoded as UTF-8.
            out = new PrintWriter(file, "UTF-8");
            out.write(value);
        } catch (Exception e) {
            isSuccess = false;
            Logger.warn(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "writeFile", "Exception  %s", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.warn(Logger.LoggerModule.LIFECYCLE, JabberUtils.class, "writeFile", "Exception  %s", e);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Walks depth first; only regular files are removed at each level, and directories, including
     * f, are left in place. A non-directory or unreadable f yields a null listing and returns at
     * once.
     */
    public static void deleteRecursively(File f) {
        File[] allContents = f.listFiles();
        if (allContents == null) {
            return;
        }
        for (File file : allContents) {
            if (file.isFile()) {
                file.delete();
            } else {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Unlike closeInputStream and closeOutputStream, only IOException is caught here; other
     * exceptions from close still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each path maps through getFileUri, so a path the provider rejects adds a null entry and
     * keeps the list the same length and order as paths.
     */
    public static ArrayList<Uri> getUrisForPaths(List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(getFileUri(JabberApplication.getApplication(), new File(path)));
        }

        return uris;
    }

    /**
     * Copies the bytes of uri into outUri through the Intune-managed content resolver. The output
     * descriptor is opened first, so a destination that cannot be opened fails before the source
     * is read.
     */
    public static boolean copyContentUri(Context context, Uri uri, Uri outUri, boolean doCleanupIfFailed) {
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;

        try {
            // Obtain the file descriptor for the file so we can write out data
            AssetFileDescriptor afd = MAMContentResolverManagement.openAssetFileDescriptor(context.getContentResolver(), outUri, "rw");
            if (afd != null) {
                out = afd.createOutputStream();
            } else {
                Logger.warn(Logger.LoggerModule.JABBER,
                        FileUtils.class,
                        "copy",
                        "Failed to write : " + uri.toString() + " because: Open file descriptor failed");
                // Returning here still runs the finally block, so with doCleanupIfFailed set the
                // source uri is deleted even though no copy was tried.
                return false;
            }
            // Open the stream for the incoming file
            in = MAMContentResolverManagement.openInputStream(context.getContentResolver(), uri);
            byte[] buffer = new byte[16 * 1024];
            int count;
            int total = 0;
            if (in != null && out != null) {
                // The loop stops on a read of 0 or -1; total is only used for the log line.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                }
                Logger.info
                        (Logger.LoggerModule.JABBER,
                                JabberUtils.class,
                                "copy",
                                "Wrote " + total + " bytes for " + uri.toString());
                // Set only after the whole source has been written, so the finally block can tell
                // a complete copy from a partial one.
                copied = true;
            } else {
                Logger.warn(Logger.LoggerModule.JABBER,
                        FileUtils.class,
                        "copy",
                        "Failed to write : " + uri.toString() + " because: Create file stream failed");
                return false;
            }
        } catch (IOException e) {
            Logger.warn(Logger.LoggerModule.JABBER,
                    FileUtils.class,
                    "copy",
                    "Failed to write : " + uri.toString() + " because: " + e);
            return false;
        } finally {
            closeInputStream(in);
            closeOutputStream(out);
            // This runs on every exit path, but a true flag deletes the source uri only when the
            // copy did not complete.
            if (doCleanupIfFailed && !copied) {
                MAMContentResolverManagement.delete(context.getContentResolver(), uri, null, null);
            }
        }
        // Reached only when copied is true; every failure path returns false earlier.
        return true;
    }

    /**
     * A missing source returns silently without creating targetFile; an existing targetFile is
     * truncated by FileOutputStream before the transfer.
     */
    @Deprecated
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        if (!sourceFile.exists()) {
            return;
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(targetFile).getChannel();
            if (source != null) {
                // transferFrom copies from position 0 up to the source size taken at this moment.
                destination.transferFrom(source, 0, source.size());
            }
        } finally {
            closeQuietly(source);
            closeQuietly(destination);
        }
    }

    /**
     * bufferSizeRows is the byte size of the copy buffer. Neither stream is closed here; callers
     * own both. A null stream makes this a no-op.
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSizeRows) throws IOException {
        if (in == null || out == null) {
            return;
        }
        final int bufferSize = bufferSizeRows;
        final byte[] buffer = new byte[bufferSize];
        int read;

        for (; ; ) {
            read = in.read(buffer);
            if (read < 0) break;
            out.write(buffer, 0, read);
        }
    }

    /**
     * Splits at the last dot and inserts a counter before it until a free name is found. With
     * "report.pdf" and "report(1).pdf" taken, the result is "report(2).pdf"; "README" becomes
     * "README(1)", and ".bashrc" becomes "(1).bashrc" because the prefix is empty.
     */
    public static String getUniqueFilePath(File dir, String filename) {
        File f = new File(dir, filename);

        int n = filename.lastIndexOf('.');
        int cnt = 1;
        String prefix = filename;
        String suffix = "";
        if (n != -1) {
            prefix = filename.substring(0, n);
            suffix = filename.substring(n, filename.length());
        }
        // If the first candidate is free the loop never runs and the original name is returned as
        // a path in dir.
        while (f.exists()) {
            filename = prefix + "(" + cnt + ")" + suffix;
            f = new File(dir, filename);
            cnt++;
        }

        return f.getPath();
    }

    /**
     * Only the header is read first, so the full image is decoded only when a thumbnail is needed.
     * For 1024x300 the width exceeds 512 and a JPEG thumbnail is written; for 512x512 the original
     * path and size are returned.
     */
    static ThumbnailInfo createImageThumbnail(String filePath) {
        Rect bounds = getImageBounds(filePath);
        int width = bounds.width();
        int height = bounds.height();

        if (width > 512 || height > 512) {
            String thumbnailFileName = getFileName(filePath) + "-thumbnail.jpg";
            String thumbnailPath = getUniqueFilePath(
                    JabberFilesManager
                            .getInstance()
                            .getReceivedFilesDirFile(),
                    thumbnailFileName);
            Bitmap thumbnailBitmap = BitmapDecoder.decodeFile(filePath, BitmapDecoder.BitmapType.THUMBNAIL);
            FileUtils.saveBitmapAsJpeg(thumbnailBitmap, thumbnailPath, 100);
            // Width and height come from the decoded thumbnail, not the source bounds, and are
            // read before recycle frees the bitmap.
            ThumbnailInfo thumbnailInfo = new ThumbnailInfo(thumbnailPath, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight());
            thumbnailBitmap.recycle();

            return thumbnailInfo;
        }

        return new ThumbnailInfo(filePath, width, height);
    }

    /**
     * Writes a new JPEG at MINI_KIND size under a unique name in the received-files directory.
     * A video that gives no frame gets no thumbnail: null path and -1 sizes.
     */
    static ThumbnailInfo createVideoThumbnail(String filePath) {
        String thumbnailFileName = getFileName(filePath) + "-thumbnail.jpg";
        // The unique path is chosen before the frame is extracted; when no frame comes back
        // nothing is written to it.
        String thumbnailPath = getUniqueFilePath(
                JabberFilesManager
                        .getInstance()
                        .getReceivedFilesDirFile(),
                thumbnailFileName);
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bm == null) {
            return new ThumbnailInfo(null, -1, -1);
        }

        // Built before recycle so the bitmap's size is still readable.
        ThumbnailInfo thumbnailInfo = new ThumbnailInfo(thumbnailPath, bm.getWidth(), bm.getHeight());
        FileUtils.saveBitmapAsJpeg(bm, thumbnailPath, 100);
        bm.recycle();

        return thumbnailInfo;
    }

    /**
     * Plain holder of a thumbnail's path and pixel size, read directly by same-package code; a
     * null path with -1 sizes means no thumbnail.
     */
    static class ThumbnailInfo {
        String path;
        int width;
        int height;

        ThumbnailInfo(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * False both when the file is absent and when delete fails.
     */
    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }

    public static boolean deleteFileByPath(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Only a zero-length regular file is removed; directories and non-empty files return false
     * untouched.
     */
    public static boolean deleteIfEmptyFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile()
                && file.length() == 0 && file.delete();
    }

    /**
     * The returned name keeps the leading separator: "/a/b/pic.png" gives "/pic.png", while a path
     * with no separator is returned whole.
     */
    private static String getFileName(String path) {
        int sep = path.lastIndexOf(File.separator);
        if (sep < 0) {
            return path;
        }

        return path.substring(sep);
    }

    /**
     * inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without allocating
     * pixels. An undecodable file leaves both at -1, giving a Rect of width and height -1.
     */
    public static Rect getImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        return new Rect(0, 0, imageWidth, imageHeight);
    }

    /**
     * Same header-only decode as getImageBounds, but over the whole byte array.
     */
    public static Rect getImageBoundsFromBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        return new Rect(0, 0, imageWidth, imageHeight);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getFileUri(context, file);
    }

    /**
     * The extension after the last dot is lower-cased before lookup, so "photo.JPG" looks up
     * "jpg". A name with no dot or ending in a dot looks up an empty extension, and MimeTypeMap
     * returns null for an extension it does not know.
     */
    public static String getMimeType(File file) {
        String type = "";
        String fileName = file.getName();

        final int lastDot = fileName.lastIndexOf(".");
        if (lastDot != -1 && lastDot < fileName.length() - 1) {
            type = fileName.substring(lastDot + 1).toLowerCase(Locale.getDefault());
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
    }

    // Get a Uri for a file
    public static Uri getFileUri(Context context, File file) {
        // An IllegalArgumentException from the provider is logged and turns into a null Uri, so
        // callers must handle null.
        Uri uri = null;
        try {
            uri = JabberFileProvider.getUriForFile(context,
                    "com.cisco.jabber.intune.providers.fileprovider", file);
        } catch (IllegalArgumentException e) {
            Logger.warn(Logger.LoggerModule.IM, FileUtils.class, "getUriForFile", "e=%s", e);
        }

        return uri;
    }

    /**
     * Passes an empty folder, so no relative path is set and MediaStore places the entry in its
     * default location for the type.
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.Q)
    public static Uri createMediaUri(@NonNull Context context, @NonNull ContentType type, String displayName) {
        return createMediaUriWithFolder(context, type, displayName, "");
    }

    @Nullable
    @RequiresApi(Build.VERSION_CODES.Q)
    public static Uri createMediaUriWithFolder(@NonNull Context context, @NonNull ContentType type, String displayName, String folderPath) {
        MediaStoreEntry entry = new MediaStoreEntry(type);
        ContentValues contentValues = new ContentValues();

        // With folderPath "Pictures" the relative path becomes "Pictures/Jabber"; an empty or null
        // folderPath skips it.
        if (!TextUtils.isEmpty(folderPath)) {
            contentValues.put(entry.getRelativePath(), folderPath + File.separator + "Jabber");
        }

        contentValues.put(entry.getTitle(), displayName);
        contentValues.put(entry.getDisplayName(), displayName);
        // entry supplies the column keys and collection Uri for the given type; displayName fills
        // both the title and display name columns. The result may be null if the insert fails.
        return MAMContentResolverManagement.insert(context.getContentResolver(), entry.getContentUri(), contentValues);

    }

    /**
     * True for the four Ecm content types; isOneDriveType and isSharePointType test subsets of
     * these.
     */
    public static boolean isEcmType(SharedContentType type) {
        return type == SharedContentType.EcmOneDriveForBusiness
                || type == SharedContentType.EcmOneDrivePersonal
                || type == SharedContentType.EcmSharePoint
                || type == SharedContentType.EcmUnknown;
    }

    public static boolean isOneDriveType(SharedContentType type) {
        return type == SharedContentType.EcmOneDriveForBusiness
                || type == SharedContentType.EcmOneDrivePersonal;
    }

    public static boolean isSharePointType(SharedContentType type) {
        return type == SharedContentType.EcmSharePoint;
    }

    /**
     * A null uri or mimeType shows a warning toast instead of launching anything.
     */
    public static void openFileWithChooser(Context context, Uri uri, String mimeType, int... flags) {
        if (mimeType == null || uri == null) {
            ToastHelper.makeWarningToastFromResource(context, R.string.filetransfer_can_not_open_file, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent promptOpenIntent = new Intent();
        promptOpenIntent.setAction(Intent.ACTION_VIEW);

        // flags is a varargs array; each value is added to the view intent, so callers can pass
        // Uri read-permission grants for the opened content.
        if (flags != null) {
            for (int flag : flags) {
                promptOpenIntent.addFlags(flag);
            }
        }

        promptOpenIntent.setDataAndType(uri, mimeType);
        Intent chooseAppIntent = Intent.createChooser(promptOpenIntent, context.getString(R.string.filetransfer_open));

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so it
        // is added only in that case.
        if (!(context instanceof Activity)) {
            chooseAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        IntentUtils.launchIntent(context, chooseAppIntent);
    }

    /**
     * Returns null when the file cannot be opened; the caller owns and must close a non-null
     * stream.
     */
    public static InputStream openInputStream(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fis;
    }

    /**
     * Counterpart of closeOutputStream: null is ignored and any Throwable from close is logged
     * rather than rethrown.
     */
    public static void closeInputStream(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable t) {
            Logger.warn(Logger.LoggerModule.JABBER, JabberUtils.class, "safeCloseStream", "Error closing stream " + t);
        }
    }
}

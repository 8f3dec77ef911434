/*
 * Turns file and content URIs chosen by the user into readable local paths. It first asks the
 * provider for a real path and otherwise copies the content into the received files directory.
 * uri2Path drives this on the IO dispatcher behind a cancellable progress dialog: it calls
 * getPathFromUri, falls back to copyUriToFile when that path is unusable, and wraps each result in
 * a Parcelable SelectedFile. queryColumn performs every single-column provider lookup.
 */
package com.cisco.jabber.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import ui.DialogUtil
import app.startup.ToastHelper
import com.cisco.jabber.service.ecm.EcmParcelable
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.Logger.LoggerModule
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

object Uri2Path {
    /**
     * Single-column projections for queryColumn, which only ever reads projection[0]. DATA yields
     * a filesystem path and DISPLAY_NAME a file name.
     */
    private val DATA_PROJECTION = arrayOf(MediaStore.MediaColumns.DATA)
    private val DISPLAY_NAME_PROJECTION = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)

    /**
     * Copies the URI's content to a new uniquely named file in the received files directory and
     * returns its path. It returns null for a null context, no display name, an empty copy, or an
     * IOException or SecurityException.
     */
    private fun copyUriToFile(
        context: Context?,
        uri: Uri,
    ): String? {
        if (context == null) return null
        var input: InputStream? = null
        var out: FileOutputStream? = null
        try {
            val displayName = queryColumn(context, uri, DISPLAY_NAME_PROJECTION)
            Logger.debug(LoggerModule.JABBER, Uri2Path::class.java, "copy", "name : $displayName")
            if (displayName == null) return null
            val newFilePath =
                FileUtils.getUniqueFilePath(JabberFilesManager.getInstance().receivedFilesDirFile, displayName)
            val contentResolver = context.contentResolver
            input = MAMContentResolverManagement.openInputStream(contentResolver, uri)
            out = FileOutputStream(File(newFilePath))
            FileUtils.copyStream(input, out, 4096)
            // A copy that FileUtils reports as empty and deletes counts as failure, so no path is
            // returned for it.
            if (FileUtils.deleteIfEmptyFile(newFilePath)) {
                Logger.debug(LoggerModule.JABBER, Uri2Path::class.java, "copy", "deleteFileIfEmpty")
                return null
            }
            return newFilePath
        } catch (e: IOException) {
            Logger.error(LoggerModule.JABBER, Uri2Path::class.java, "copy", "Can not copy : $e")
        } catch (e: SecurityException) {
            Logger.error(LoggerModule.JABBER, Uri2Path::class.java, "copy", "Can not copy : $e")
        } finally {
            // Runs on success, early return and caught errors alike, so both streams are closed on
            // every way out of the try.
            FileUtils.closeInputStream(input)
            FileUtils.closeOutputStream(out)
        }
        return null
    }

    /**
     * Google Photos share URIs can embed another URI, URL-encoded, as one path segment. The first
     * segment containing content, media or http is decoded and returned; otherwise the original
     * URI comes back unchanged.
     */
    private fun getActualGooglePhotoUri(uri: Uri): Uri {
        val segments = uri.toString().split("/".toRegex())
        for (i in 3 until segments.size) {
            val segment = segments[i]
            if (segment.contains("content") || segment.contains("media") || segment.contains("http")) {
                val actualUri = Uri.parse(URLDecoder.decode(segment))
                Logger.debug(
                    LoggerModule.JABBER,
                    Uri2Path::class.java,
                    "getActualGooglePhotoUri",
                    "Google photo share uri: %s",
                    actualUri.toString(),
                )
                return actualUri
            }
        }
        return uri
    }

    private fun isGooglePhotosUri(uri: Uri?): Boolean {
        return uri != null && "com.google.android.apps.photos.contentprovider" == uri.authority
    }

    /**
     * Returns null for a null context or URI. It also returns null when the resolved path lies
     * inside this app's own data directory, which makes uri2Path copy the content instead.
     */
    @JvmStatic
    fun getPathFromUri(
        context: Context?,
        uri: Uri?,
    ): String? {
        if (context == null || uri == null) return null
        val path = resolvePathFromUri(context, uri)
        return if (path != null && isInAppDataDir(context, path)) null else path
    }

    /**
     * Compares canonical paths, so symlinks and .. segments are resolved before the prefix test.
     * With dataDir /data/user/0/app, the path /data/user/0/app/files/x matches, but
     * /data/user/0/app2/x does not because of the appended separator. If canonicalization throws,
     * the path is treated as inside.
     */
    private fun isInAppDataDir(
        context: Context,
        path: String,
    ): Boolean {
        return try {
            val target = File(path).canonicalPath
            val dataDir = File(context.applicationInfo.dataDir).canonicalPath
            target == dataDir || target.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    /**
     * File URIs return their path directly. Plain content URIs query the DATA column, and document
     * URIs are mapped by authority onto a downloads, primary external storage or MediaStore
     * location. Any other scheme or authority yields null.
     */
    private fun resolvePathFromUri(
        context: Context,
        uri: Uri,
    ): String? {
        return if ("file" == uri.scheme) {
            // If it's just normal file, return it
            uri.path
        } else if ("content" == uri.scheme) {
            // Otherwise need to query ContentProvider
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                // If not document uri, just use normal query
                return if (isGooglePhotosUri(uri)) {
                    val actualUri: Uri? = getActualGooglePhotoUri(uri)
                    queryColumn(context, actualUri, DATA_PROJECTION)
                } else {
                    queryColumn(context, uri, DATA_PROJECTION)
                }
            } else {
                val authority = uri.authority
                val documentId = DocumentsContract.getDocumentId(uri)
                if ("com.android.providers.downloads.documents" == authority) {
                    val downloadsUri =
                        Uri.withAppendedPath(
                            Uri.parse("content://downloads/public_downloads"),
                            documentId,
                        )
                    queryColumn(context, downloadsUri, DATA_PROJECTION)
                } else if ("com.android.externalstorage.documents" == authority) {
                    // The document ID has the form volume:relative path, so primary:Download/a.pdf
                    // becomes the external storage directory plus /Download/a.pdf, with no query.
                    // Other volumes yield null.
                    val documentPathArray =
                        documentId.split(":".toRegex())
                            .toTypedArray()
                    val documentStorePath = documentPathArray[0]
                    if ("primary" == documentStorePath) {
                        return Environment.getExternalStorageDirectory()
                            .toString() + File.separator + documentPathArray[1]
                    }
                    // other external storage like TF card is not implemented
                    null
                } else if ("com.android.providers.media.documents" == authority) {
                    // Media document IDs have the form type:id, so image:42 becomes the Images
                    // external content URI with 42 appended. Types other than image, video and
                    // audio yield null.
                    val documentPathArray =
                        documentId.split(":".toRegex())
                            .toTypedArray()
                    val mediaTypeStr = documentPathArray[0]
                    val mediaContentUri =
                        when (mediaTypeStr) {
                            "image" -> {
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            }

                            "video" -> {
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            }

                            "audio" -> {
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            }

                            else -> {
                                null
                            }
                        }
                    if (mediaContentUri != null) {
                        val finalUri = Uri.withAppendedPath(mediaContentUri, documentPathArray[1])
                        queryColumn(context, finalUri, DATA_PROJECTION)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } else {
            null
        }
    }

    /**
     * Returns the string in the first row's first projected column. It returns null for a null
     * URI, a null or empty cursor, or an IllegalArgumentException or SecurityException.
     */
    private fun queryColumn(
        context: Context,
        uri: Uri?,
        projection: Array<String>,
    ): String? {
        return if (uri == null) {
            null
        } else {
            try {
                val resolver = context.contentResolver
                MAMContentResolverManagement.query(resolver, uri, projection, null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        // Throws IllegalArgumentException when the provider lacks the column,
                        // which the first catch turns into null.
                        val columnIndex = cursor.getColumnIndexOrThrow(projection[0])
                        return cursor.getString(columnIndex)
                    }
                }
                null
            } catch (e1: IllegalArgumentException) {
                Logger.error(
                    LoggerModule.JABBER,
                    Uri2Path::class.java,
                    "query",
                    "query %s error ; %s",
                    projection[0],
                    e1.toString(),
                )
                null
            } catch (e1: SecurityException) {
                Logger.error(
                    LoggerModule.JABBER,
                    Uri2Path::class.java,
                    "query",
                    "query %s error ; %s",
                    projection[0],
                    e1.toString(),
                )
                null
            }
        }
    }

    /**
     * One result item: the usable file path, an optional thumbnail path, and the thumbnail's width
     * and height, which are -1 when no thumbnail was made.
     */
    class SelectedFile : EcmParcelable {
        @JvmField
        var path: String?

        @JvmField
        var thumbnailPath: String?

        @JvmField
        var width: Int

        @JvmField
        var height: Int

        constructor(path: String?, thumbnailPath: String?, width: Int, height: Int) {
            this.path = path
            this.thumbnailPath = thumbnailPath
            this.width = width
            this.height = height
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing one order without
         * the other misassigns every later field.
         */
        constructor(`in`: Parcel) {
            path = `in`.readString()
            thumbnailPath = `in`.readString()
            width = `in`.readInt()
            height = `in`.readInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(
            dest: Parcel,
            flags: Int,
        ) {
            dest.writeString(path)
            dest.writeString(thumbnailPath)
            dest.writeInt(width)
            dest.writeInt(height)
        }

        companion object {
            @JvmField

            val CREATOR = SelectedFileCreator()
        }

        class SelectedFileCreator : Parcelable.Creator<SelectedFile> {
            override fun createFromParcel(parcel: Parcel): SelectedFile {
                return SelectedFile(parcel)
            }

            override fun newArray(size: Int): Array<SelectedFile?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Resolves the URIs to SelectedFile entries on the IO dispatcher and then hands the list to
     * callBack on the main thread. The work runs in the activity's lifecycleScope. If that scope
     * or the dialog cancels the coroutine, withContext throws and callBack is never called.
     */
    @JvmStatic
    fun uri2Path(
        activity: FragmentActivity,
        uris: List<Uri>,
        prepareResId: Int,
        prepareFailedResId: Int,
        callBack: (ArrayList<SelectedFile>) -> Unit,
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val isTeamsMode = ChatUtils.isTeamsMode()
            val progressDialog =
                DialogUtil.showProgressDialog(
                    context = activity,
                    title = "",
                    msg = activity.getString(prepareResId),
                    listener = { _, _ -> cancel() },
                )
            val result =
                withContext(Dispatchers.IO) {
                    Logger.debug(
                        LoggerModule.IM,
                        this,
                        "doInBackground",
                        "uris : $uris",
                    )
                    var moreFiles = false
                    // Fifteen URIs in Teams mode give size 10 with moreFiles set. Outside Teams
                    // mode, all fifteen are processed.
                    val size =
                        when {
                            // Only Teams mode limits the selected file count
                            !isTeamsMode -> {
                                uris.size
                            }

                            uris.size > 10 -> {
                                moreFiles = true
                                10
                            }

                            else -> {
                                uris.size
                            }
                        }
                    val list: ArrayList<SelectedFile> = ArrayList(size)
                    for (i in 0 until size) {
                        ensureActive()
                        val uri = uris[i]
                        var path = getPathFromUri(activity, uri)
                        Logger.debug(
                            LoggerModule.IM,
                            this,
                            "query",
                            "uri : %s, path : %s, isFileExistsAndNotEmpty : %s",
                            uri,
                            path,
                            !TextUtils.isEmpty(path),
                        )
                        // A resolved path is kept only if it is non-blank, exists and is readable.
                        // Otherwise the content is copied, and this also covers the null that
                        // getPathFromUri returns for app-private paths.
                        if (path.isNullOrBlank() || !File(path).exists() || !File(path).canRead()) {
                            path = copyUriToFile(activity, uri)
                            Logger.debug(
                                LoggerModule.IM,
                                this,
                                "doInBackground",
                                "copy : uri : %s, path : %s",
                                uri,
                                path,
                            )
                        }
                        // URIs that neither resolve nor copy are dropped, so the list can be
                        // shorter than uris, and list positions no longer match URI indexes.
                        if (!path.isNullOrEmpty()) {
                            // Thumbnails are made only in Teams mode and only for image or video
                            // files. Every other entry gets a null thumbnail and -1 for both
                            // sizes.
                            if (isTeamsMode) {
                                if (FileIconResolver.isImageFile(path)) {
                                    val thumbnailInfo = FileUtils.createImageThumbnail(path)
                                    list.add(SelectedFile(path, thumbnailInfo.path, thumbnailInfo.width, thumbnailInfo.height))
                                } else if (FileIconResolver.isVideoFile(path)) {
                                    val thumbnailInfo = FileUtils.createVideoThumbnail(path)
                                    list.add(SelectedFile(path, thumbnailInfo.path, thumbnailInfo.width, thumbnailInfo.height))
                                } else {
                                    list.add(SelectedFile(path, null, -1, -1))
                                }
                            } else {
                                list.add(SelectedFile(path, null, -1, -1))
                            }
                        }
                    }
                    // too many target files, add the last uri's path at the list end.
                    if (moreFiles) {
                        // With 15 URIs in Teams mode, this appends one entry holding uris[14]'s
                        // raw path component, with no thumbnail, after the ten processed ones. The
                        // list can therefore reach eleven entries.
                        list.add(SelectedFile(uris.last().path, null, -1, -1))
                    }
                    list
                }
            progressDialog.dismiss()
            // An empty result shows a warning toast, yet callBack still receives the empty list.
            if (result.isEmpty()) {
                ToastHelper.makeWarningToastFromResource(
                    activity,
                    prepareFailedResId,
                    0,
                ).show()
            }
            callBack(result)
        }
    }
}

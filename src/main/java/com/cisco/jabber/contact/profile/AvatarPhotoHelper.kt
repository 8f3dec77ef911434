/*
 * Prepares an avatar image for a square crop and then recovers where the cropped image ended up.
 * For a camera photo, `startCrop` records the given uri. For a picked image, it first copies the
 * image into a new timestamped JPEG under the pictures directory from `getDcimDir()` and records
 * that copy. It then launches the platform crop action with the recorded uri as both input and
 * output. `lastPhotoUri` is the state shared with `extractResultUri`, so that method only gives a
 * meaningful result after `startCrop` has run.
 */
package com.cisco.jabber.contact.profile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.cisco.im.intune.R
import com.cisco.jabber.im.chat.filetransfer.FileTransferHelper
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import app.startup.ToastHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AvatarPhotoHelper {

    /**
     * Lives as long as the process because this is a singleton object; each crop replaces it and
     * nothing clears it.
     */
    private var lastPhotoUri: Uri? = null

    @SuppressLint("ConstantLocale")
    private val fileNameFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    private fun createPhotoUri(context: Context): Uri {
        // The name has one-second resolution, so two copies made within the same second get the
        // same file.
        val file = File(JabberFilesManager.getInstance().dcimDir, ("IMG_" + fileNameFormat.format(Date()) + ".jpg"))
        return FileUtils.getFileUri(context, file)
    }

    private fun setLastPhotoUri(uri: Uri?) {
        lastPhotoUri = uri
    }

    /**
     * A 1:1 aspect with `outputX` and `outputY` both set to `size` asks for a square image; for
     * example, 512 gives 512×512 JPEG.
     */
    fun putCropExtras(intent: Intent, size: Int) {
        intent.apply {
            putExtra("crop", "true")
            putExtra("scale", true)
            putExtra("scaleUpIfNeeded", true)
            putExtra("aspectX", 1)
            putExtra("aspectY", 1)
            putExtra("outputX", size)
            putExtra("outputY", size)
            putExtra("outputFormat", "JPEG")
            putExtra("noFaceDetection", true)
        }
    }

    fun startCrop(fragment: Fragment, launcher: ActivityResultLauncher<Intent>, uri: Uri, fromCamera: Boolean) {
        val context = fragment.requireContext()
        if (fromCamera) {
            setLastPhotoUri(uri)
        } else {
            // Copy the picked image into a local file so the cropper can write to it.
            setLastPhotoUri(createPhotoUri(context))
            try {
                // On `SecurityException` nothing is launched and no toast is shown, yet
                // `lastPhotoUri` already points at the new file; other exceptions from the copy
                // reach the caller.
                FileUtils.copyContentUri(context, uri, lastPhotoUri, false)
            } catch (e: SecurityException) {
                Logger.error(LoggerModule.JABBER, this, "cropPhoto", "Did not have read-access to uri : $uri because: $e")
                return
            }
        }
        try {
            // Input and output are the same uri, so the cropper overwrites the file it reads; 512
            // requests a 512×512 result.
            IntentUtils.launchFromFragment(fragment, launcher, createCropIntent(lastPhotoUri, lastPhotoUri, 512))
        } catch (ex: Exception) {
            Logger.error(LoggerModule.JABBER, this, "cropPhoto", "Cannot crop uri : $uri because: $ex")
            showPhotoFailToast(context)
        }
    }

    fun createCropIntent(dataUri: Uri?, outputUri: Uri?, outputSize: Int) = Intent("com.android.camera.action.CROP").apply {
        setDataAndType(dataUri, "image/*")
        putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        // Grants permission on the output uri so that the crop app can write its result there.
        FileTransferHelper.grantUriPermission(this, outputUri)
        putCropExtras(this, outputSize)
    }

    /**
     * When the result intent is null or carries no data uri, the crop is assumed to have been
     * written to the output uri recorded by `startCrop`, which is returned.
     */
    fun extractResultUri(data: Intent?): Uri? {
        val croppedUri = data?.data
        if (croppedUri != null) {
            setLastPhotoUri(croppedUri)
        }
        return lastPhotoUri
    }

    fun showPhotoFailToast(context: Context) {
        ToastHelper.makeWarningToastFromText(context, context.getText(R.string.profile_edit_photo_fail), Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

    fun showPhotoSuccessToast(context: Context) {
        ToastHelper.makeErrorToastFromText(context, context.getText(R.string.profile_edit_photo_success), Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }
}

/*
 * Full-screen image preview with save and share actions for a file given by the "filepath" intent
 * extra. Subclasses can also set filePath or shareUri. Saving checks the media permissions first
 * and asks through permissionLauncher when they are missing. Once granted, the file is copied to
 * downloads off the main thread and a toast reports the result. Sharing sends an ACTION_SEND
 * intent through a chooser. It uses shareUri when one is set, or a Uri built from filePath
 * otherwise.
 */
package com.cisco.jabber.im.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.cisco.im.intune.R
import com.cisco.jabber.app.BaseJabberActivity
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.IntunePolicy
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.PermissionUtils
import app.compat.SdkLevels
import app.ui.binding.ViewImageBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.startup.ToastHelper

open class PreviewImgActivity : BaseJabberActivity(), View.OnClickListener {
    lateinit var binding: ViewImageBinding
    @JvmField
    protected var filePath = ""
    /** Shared as it is in place of filePath, for an image that has a Uri but no path. */
    @JvmField
    protected var shareUri: Uri? = null
    /**
     * Permission result callback: when granted, the copy starts if there is a path; when denied, a
     * warning toast is shown and nothing is copied.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        PermissionUtils.registerPermissionLauncher(this) { result ->
            if (result) {
                if (!TextUtils.isEmpty(filePath)) {
                    startCopyFileTask(File(filePath))
                }
            } else {
                ToastHelper.makeWarningToastFromResource(
                    this,
                    R.string.permission_storage_not_granted,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.download_photo -> downloadPhoto()
            R.id.share_photo -> sharePhoto()
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        binding = ViewImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)
        // A missing extra becomes an empty path: saving then does nothing, and sharing shares
        // shareUri, or builds a File from the path when there is no shareUri.
        filePath = intent.getStringExtra("filepath") ?: ""
        binding.downloadButton.setOnClickListener(this)
        // The save button is hidden when the Intune policy does not allow saving to a location.
        binding.downloadButton.visibility =
            if (IntunePolicy.instance.canSaveToLocation()) View.VISIBLE else View.GONE
        binding.shareButton.setOnClickListener(this)
        setTitle(R.string.preview)
    }

    private fun downloadPhoto() {
        val permissions = PermissionUtils.mediaPermissions
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            // Shows a warning toast first when a rationale should be shown, then asks for
            // permission.
            if (PermissionUtils.shouldShowRationale(this, permissions)) {
                ToastHelper.makeWarningToastFromResource(
                    this,
                    R.string.permission_storage_not_granted,
                    Toast.LENGTH_LONG
                ).show()
                permissionLauncher.launch(permissions)
            } else {
                permissionLauncher.launch(permissions)
            }
        } else if (!TextUtils.isEmpty(filePath)) {
            startCopyFileTask(File(filePath))
        }
    }

    private fun sharePhoto() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // shareUri takes priority over filePath.
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri ?: FileUtils.getFileUri(this, File(filePath)))
        shareIntent.type = "image/*"
        IntentUtils.launchIntent(this, Intent.createChooser(shareIntent, "Share images to.."))
    }

    private fun startCopyFileTask(filePath: File) {
        lifecycleScope.launch {
            Logger.log(
                Logger.LoggerModule.IM,
                PreviewImgActivity::class.java,
                "startCopyFileTask",
                "%s files to be copied",
                filePath.name
            )
            // Only files larger than 10 MB show a progress indicator
            val showLoading = filePath.length() / (1024 * 1024) > 10
            if (showLoading) {
                startLoading(R.string.saving_to_local)
            }
            // The copy runs on the IO dispatcher; the launch resumes on the activity's lifecycle
            // scope for the UI steps that follow.
            val success = withContext(Dispatchers.IO) {
                ChatUtils.copyFilesToDownloads(filePath)
            }
            if (showLoading) {
                stopLoading()
            }
            // On Q and later the success message names the public Downloads directory; below Q it
            // names the files manager's legacyReceivedDir.
            if (success) {
                if (SdkLevels.isAtLeastQ) {
                    @Suppress("DEPRECATION")
                    val downloadFileDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val format = getString(R.string.save_to_local_successfully, downloadFileDir)
                    ToastHelper.makeErrorToastFromText(
                        JabberApplication.getContext(), format,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val format = getString(
                        R.string.save_to_local_successfully,
                        JabberFilesManager.getInstance().legacyReceivedDir
                    )
                    ToastHelper.makeErrorToastFromText(
                        JabberApplication.getContext(), format,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // A failed copy produces a short warning toast instead.
                ToastHelper.makeWarningToastFromResource(
                    JabberApplication.getContext(),
                    R.string.error_occured_when_saving_file,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    companion object
}

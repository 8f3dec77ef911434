/*
 * Routes incoming launch intents to CrossLaunchDispatcher, gating file shares behind the media
 * permissions. Both onMAMCreate and onMAMNewIntent call handleLaunchIntent, which dispatches a
 * text-only send directly. File sends and multi-sends first check the permissions and request any
 * that are missing through a launcher held as a property. A grant dispatches the activity's
 * intent, while a denial shows home with a snackbar and finishes.
 */
package com.cisco.jabber.signin.crosslaunch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import app.startup.BaseActivity
import com.cisco.im.intune.R
import com.cisco.jabber.app.Navigator
import com.cisco.jabber.utils.PermissionUtils

class CrossLaunchActivity : BaseActivity() {

    private val storagePermissionLauncher: ActivityResultLauncher<Array<String>> =
        PermissionUtils.registerPermissionLauncher(this) { isGranted ->
            if (isGranted) {
                dispatchIntent(this@CrossLaunchActivity.intent, this@CrossLaunchActivity)
            } else {
                Navigator.showHomeWithSnack(
                    this@CrossLaunchActivity,
                    5,
                    getString(R.string.permission_storage_for_sending_not_granted)
                )
                finish()
            }
        }

    private fun requestStoragePermission() {
        val permissions = PermissionUtils.mediaPermissions
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            // The permission prompt is launched; on denial the user is sent home with a snackbar
            // and this activity closes.
            storagePermissionLauncher.launch(permissions)
        } else {
            dispatchIntent(intent, this)
        }
    }

    @Synchronized
    private fun handleLaunchIntent() {
        if (isFinishing) return
        val intent = this.intent
        intent.also {
            val action: String? = it.action
            if (Intent.ACTION_SEND == action) {
                // A send carrying non-empty EXTRA_TEXT needs no storage access, so only an
                // empty-text send falls through to the permission check.
                if (!TextUtils.isEmpty(it.getCharSequenceExtra(Intent.EXTRA_TEXT))) {
                    dispatchIntent(it, this)
                } else {
                    requestStoragePermission()
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == action) {
                requestStoragePermission()
            } else {
                // Every other action, including a null one, is dispatched without a permission
                // check.
                dispatchIntent(it, this)
            }
        }
    }

    private fun dispatchIntent(intent: Intent, activity: Activity) {
        CrossLaunchDispatcher.stashIntent(intent, activity)

        // Zero for both animation resources suppresses the transition animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        handleLaunchIntent()
    }

    override fun onMAMNewIntent(data: Intent) {
        super.onMAMNewIntent(data)
        handleLaunchIntent()
    }
}

/*
 * Cross-launch handler for share intents: it collects sent text and stream URIs into an auto-send
 * bundle and opens the app's forwarding chooser. resolveIntent refreshes rate limiting and
 * validates. If the activity's intent is a plain-text send or the media permissions are held,
 * extractShareData gathers the data, converts URIs to file paths asynchronously and opens the app
 * in a new task. handleCrossLaunch attaches any pending bundle to the activity's intent under
 * AUTO_SEND_DATAS, clears it, and passes a chooser intent to the IntentHandler. Because this is a
 * singleton, the bundle field carries state between those calls.
 */
package com.cisco.jabber.signin.crosslaunch

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.compat.SdkLevels
import app.startup.ToastHelper
import app.teams.share.ForwardHelper
import com.cisco.im.intune.R
import com.cisco.jabber.utils.IntentHandler
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.utils.Uri2Path
import java.util.LinkedList

object ShareFileCrossLaunchService : CrossLaunchHandler() {

    /**
     * Pending auto-send data, created lazily by extractShareData and consumed and reset to null by
     * handleCrossLaunch; null means nothing is waiting.
     */
    private var autoSendBundle: Bundle? = null

    /**
     * True only for ACTION_SEND with non-empty EXTRA_TEXT, the one case that needs no media
     * permission.
     */
    private fun isSendTextIntent(newIntent: Intent): Boolean {
        return (Intent.ACTION_SEND == newIntent.action && !TextUtils.isEmpty(
            newIntent.getCharSequenceExtra(
                Intent.EXTRA_TEXT
            )
        ))
    }

    @SuppressLint("StaticFieldLeak")
    private fun extractShareData(newIntent: Intent, activity: Activity) {
        var uris: MutableList<Uri?> = LinkedList<Uri?>()
        var textDatas: CharSequence? = null
        newIntent.also {
            when (it.action) {
                Intent.ACTION_SEND -> {
                    // From Tiramisu on, the typed getParcelableExtra is used; earlier levels use
                    // the deprecated call with a safe cast, so a non-Uri extra is dropped.
                    if (SdkLevels.isAtLeastTiramisu) {
                        val uri =
                            it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) as Uri?
                        uri?.let { uris.add(it) }
                    } else {
                        @Suppress("DEPRECATION")
                        val stream = it.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
                        stream?.let { uris.add(it) }
                    }
                    textDatas = it.getCharSequenceExtra(Intent.EXTRA_TEXT)
                    // Text is stored only when non-empty, and an existing bundle is reused so text
                    // and file paths end up together.
                    if (!TextUtils.isEmpty(textDatas)) {
                        autoSendBundle = autoSendBundle ?: Bundle()
                        autoSendBundle?.apply {
                            putCharSequence("AUTO_SEND_MSG", textDatas)
                        }
                        Logger.log(
                            Logger.LoggerModule.IM,
                            this, "extractShareDatas", uris.toString()
                        )
                    }
                }

                Intent.ACTION_SEND_MULTIPLE -> {
                    val uriList: ArrayList<Uri?>? = if (SdkLevels.isAtLeastTiramisu) {
                        it.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        it.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    };
                    // A missing stream list keeps the empty list, so only text can still open the
                    // app.
                    uris = uriList ?: uris
                }
            }
        }
        // Example: one URI plus text gives AUTO_SEND_MSG now and AUTO_SEND_URIS once uri2Path
        // returns paths. If conversion returns no paths, the app is not opened even though text
        // exists, because the text branch below is skipped.
        if (uris.isNotEmpty()) {
            Logger.log(
                Logger.LoggerModule.IM,
                this, "extractShareDatas", uris.toString()
            )
            Uri2Path.uri2Path(
                activity as FragmentActivity,
                uris.filterNotNull(), R.string.imp_chat_prepare_share, R.string.imp_chat_prepare_send_failed
            ) { filePaths ->
                if (!JabberUtils.isListEmpty(filePaths)) {
                    autoSendBundle = autoSendBundle ?: Bundle()
                    autoSendBundle?.apply {
                        putParcelableArrayList("AUTO_SEND_URIS", filePaths)
                    }
                    openAppInNewTask(activity)
                }
            }
        } else if (!TextUtils.isEmpty(textDatas)) {
            openAppInNewTask(activity)
        }
    }

    override fun getTitleResId(): Int {
        return R.string.cross_launch_share
    }

    override fun getRateLimit(): IntArray {
        return config.shareRateLimits
    }

    override fun handleCrossLaunch(
        newIntent: Intent,
        activity: Activity, intentHandler: IntentHandler?
    ) {
        // The bundle goes onto the activity's current intent rather than newIntent. Clearing the
        // field stops one share's data from leaking into the next launch.
        if (autoSendBundle != null) {
            val intent = activity.intent
            intent.putExtra("AUTO_SEND_DATAS", autoSendBundle)
            autoSendBundle = null
        }
        intentHandler?.handleIntent(ForwardHelper.buildChooseIntentForActivity(activity))
    }

    override fun matchesIntent(newIntent: Intent): Boolean {
        // Every intent matches while sharing is enabled; the action is not inspected here.
        return config.isShareEnabled()
    }

    override fun resolveIntent(newIntent: Intent, activity: Activity): Intent? {
        updateRateLimitState()
        val validationResult = validate(newIntent)
        // Zero means validation passed. Other codes go to handleValidationResult, and a false
        // return from it still yields newIntent.
        if (validationResult == 0) {
            // The activity's intent, not newIntent, is what gets checked and extracted. Without
            // permission, a warning toast shows, the activity finishes and null is returned.
            if (isSendTextIntent(activity.intent) || PermissionUtils.hasPermissions(
                    activity,
                    PermissionUtils.mediaPermissions
                )
            ) {
                extractShareData(activity.intent, activity)
                return newIntent
            } else {
                ToastHelper.makeWarningToastFromResource(
                    activity,
                    R.string.permission_storage_for_sending_not_granted,
                    Toast.LENGTH_LONG
                ).show()
                activity.finish()
            }
        } else if (!super.handleValidationResult(validationResult, activity)) {
            return newIntent
        }
        return null
    }
}

/*
 * Runs a problem report. On the main thread it shows a progress dialog, then gathers logs on the
 * IO dispatcher. After that it either uploads the zip with a multipart Volley request or opens an
 * email with the logs attached. The activity is held in a WeakReference, so the end of any path
 * finishes it only if it still exists and is not already finishing. Upload results arrive in
 * UploadSuccessListener and UploadErrorListener, and the error path offers email instead, so both
 * delivery methods can end in sendEmail followed by finishReference.
 */
package com.cisco.jabber.system.prt

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.startup.DialogUtils
import app.startup.ToastHelper
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import app.ui.ProgressDialogFragment
import com.android.volley.NetworkResponse
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.cisco.jabber.system.prt.FilePart
import com.cisco.jabber.system.prt.MultipartRequest
import com.cisco.jabber.system.prt.NetworkQueue
import kotlin.jvm.JvmStatic

object LogTask {

    @JvmStatic
    fun execute(activity: FragmentActivity, metaData: LogMetaData, method: ProblemReportVia, extraFiles: Array<String>) {

        // MainScope is not bound to the activity lifecycle, so collection runs to the end on its
        // own; that is why later steps re-check the weak reference.
        MainScope().launch {
            val reference = WeakReference(activity)

            ProgressDialogFragment.showProgress(activity.supportFragmentManager, R.string.email_log_progress, false)

            // false if log gathering fails; true when logs are saved locally, which skips the
            // logcat copy; otherwise the result of saving logcat.
            val success = withContext(Dispatchers.IO) {
                val logCollector = LogCollector.getInstance().gatherLogs(metaData.buildMetaData())
                if (!logCollector) {
                    return@withContext false
                }

                if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSaveLogToLocal) {
                    return@withContext true
                }

                LogcatSaver.getInstance().saveLogcatToInternal()
            }

            // Dismissed before branching, so the progress dialog goes away whether the report
            // continues or fails.
            ProgressDialogFragment.dismissProgress()

            // Any method other than UPLOAD or EMAIL does nothing after collection; a failed
            // collection shows the error dialog only if the activity is still alive.
            if (success) when (method) {
                ProblemReportVia.UPLOAD -> uploadReport(reference, metaData, extraFiles)
                ProblemReportVia.EMAIL -> sendEmail(metaData, extraFiles)
                else -> {
                }
            } else reference.get()?.let {
                DialogUtils.showMessage(
                        it,
                        activity.getString(R.string.prt_encrpytion_failed_title),
                        activity.getString(R.string.prt_encryption_failed_desc))
            }


        }
    }

    private fun finishReference(reference: WeakReference<FragmentActivity>) {
        val activity = reference.get()
        if (activity != null && !activity.isFinishing) {
            activity.finish()
        }
    }

    /**
     * Order: zip log paths first, then each extra file that exists on disk (missing ones are
     * dropped), then one screenshot path per attachment by its index. Example: two zips, extras
     * [a, b] with only a present, and one attachment give four entries.
     */
    private fun buildAttachmentList(data:LogMetaData, extraFiles: Array<String>): ArrayList<String> {
        val ls: ArrayList<String> = ArrayList()
        ls.addAll(LogCollector.getInstance().zipLogPath)

        for (fn in extraFiles) {
            val file = File(fn)
            if (file.exists()) {
                ls.add(file.path)
            }
        }

        val attachmentArray = data.attachments
        if (!attachmentArray.isNullOrEmpty()) {
            val n = attachmentArray.size
            for (i in 0 until n) {
                val attachment = attachmentArray[i]
                ls.add(LogCollector.getInstance().getScreenshotPath(i, attachment))
            }
        }
        return ls
    }

    /**
     * Uses the application context, so it needs no activity and still works after the reporting
     * activity is gone.
     */
    private fun sendEmail(data: LogMetaData, extraFiles: Array<String>) {
        val context = JabberApplication.getInstance()
        IntentUtils.sendEmailWithAttachments(
                context,
                "feedback@reports.example",
                data.buildSubject(),
                data.userComments,
                buildAttachmentList(data, extraFiles))
    }

    /**
     * Volley calls this on a successful upload; it shows a toast, then finishes the reporting
     * activity if it is still alive.
     */
    class UploadSuccessListener(private val context: Context, private val reference: WeakReference<FragmentActivity>) : Response.Listener<NetworkResponse> {

        override fun onResponse(networkResponse: NetworkResponse?) {
            Logger.debug(LoggerModule.JABBER, this, "onResponse", "Upload PRT to PRT server successfully")
            ToastHelper.makeErrorToastFromResource(context, R.string.send_problem_report_successfully, Toast.LENGTH_SHORT).show()
            finishReference(reference)
        }
    }

    class UploadErrorListener(private val reference: WeakReference<FragmentActivity>, private val metaData: LogMetaData, private val extraFiles: Array<String>) : Response.ErrorListener {

        override fun onErrorResponse(volleyError: VolleyError) {
            Logger.error(LoggerModule.JABBER, this, "onErrorResponse", "Fail to upload PRT to server, error: " + volleyError.message)

            // The dialog attaches to whatever activity is current rather than the weak reference,
            // because the reporting activity may be gone; with none, it only finishes the
            // reference.
            val currentActivity = JabberApplication.getCurrentActivity()
            if (currentActivity == null) {
                Logger.error(LoggerModule.JABBER, this, "onErrorResponse", "Current activity is null")
                finishReference(reference)
                return
            }

            val builder = AlertDialog.Builder(currentActivity)
            builder.setTitle(R.string.upload_prt_failed_title)
                    .setMessage(R.string.send_problem_report_via_email_after_upload_failed_hint)
                    .setPositiveButton(R.string.send_email) { di, i -> onSendEmailClicked(metaData, extraFiles, reference, di, i) }
                    .setNegativeButton(R.string.cancel) { di, i -> onCancelClicked(reference, di, i) }
            builder.show()
        }

        /**
         * Emails the same metadata and extra files that were meant for upload, then finishes the
         * reporting activity.
         */
        private fun onSendEmailClicked(metaData: LogMetaData, extraFiles: Array<String>, activity: WeakReference<FragmentActivity>, di: DialogInterface, i: Int) {
            Logger.info(LoggerModule.TELEPHONY, "LogTask", "OnClick::SendEmail", "[Jabber].[UI_ACTION].[CLICK]")
            sendEmail(metaData, extraFiles)
            finishReference(activity)
        }

        private fun onCancelClicked(activity: WeakReference<FragmentActivity>, di: DialogInterface, i2: Int) {
            Logger.info(LoggerModule.TELEPHONY, "LogTask", "OnClick::Cancel", "[Jabber].[UI_ACTION].[CLICK]")
            finishReference(activity)
        }
    }


    /**
     * Only the first zip path goes into the request, as the zipFileName part; extra files and
     * screenshots are not part of this upload.
     */
    private fun uploadReport(reference: WeakReference<FragmentActivity>, metaData: LogMetaData, extraFiles: Array<String>) {
        val context = JabberApplication.getInstance()
        val zipLogPath = LogCollector.getInstance().zipLogPath

        var ciscoId: String = ""
        if (!TextUtils.isEmpty(ciscoId)) {

            if (JabberUtils.isValidEmail(ciscoId)) {
                ciscoId = ciscoId.split("@").toTypedArray()[0]
            }
        } else {
            ciscoId = "no_username"
        }

        val serverUrl = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().prtLogServerUrl

        val param = MultipartRequest.createParamMap("ciscoID", ciscoId)
        val fileMap = MultipartRequest.createParamMap("zipFileName", FilePart(zipLogPath[0]))
        val request = MultipartRequest(Request.Method.POST, serverUrl, param, fileMap, UploadSuccessListener(context, reference),
                UploadErrorListener(reference, metaData, extraFiles))
        // The request retries per LogTaskRetryPolicy and joins the shared NetworkQueue; the
        // listeners fire later, after this method has returned.
        request.setRetryPolicy(LogTaskRetryPolicy())
        NetworkQueue.getInstance().add(request)
    }
}

/*
 * Decides how a problem report starts. In the crash handler process it routes at once. Otherwise
 * it prepares the diagnostic service, and when encryption is on but no certificate is present it
 * downloads one first, resuming from the download callback. Routing opens ProblemReportingActivity
 * or SendPRTActivity depending on the save-to-local setting. One lazily created callback holds the
 * pending activity and files, so a report started during a download replaces the earlier target.
 */
package com.cisco.jabber.system.prt

import androidx.fragment.app.FragmentActivity
import com.cisco.jabber.jcf.diagnosticservicemodule.CertificateDownloadCallback
import com.cisco.jabber.jcf.diagnosticservicemodule.CertificateDownloadResult
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.JabberUtils
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic
import app.provision.EncryptCertificateHelper

object ReportUtil {

    private class ReportCallback : CertificateDownloadCallback() {
        private var reportTarget: WeakReference<FragmentActivity>? = null
        private var files: Array<out String>? = null

        /**
         * Runs for any download result and always uses the default null report type, whatever
         * reportWithType received; nothing happens if the activity is gone.
         */
        override fun OnCertificateDownloadResult(certificateDownloadResult: CertificateDownloadResult) {
            reportTarget?.get()?.let {
                reportWithDefaultType(it, *files!!)
            }
        }

        fun setReportTarget(activity: FragmentActivity, vararg files: String) {
            this.reportTarget = WeakReference(activity)
            this.files = files
        }

    }

    private val mCallback by lazy {
        ReportCallback()
    }

    private fun reportWithDefaultType(activity: FragmentActivity, vararg extraFiles:String) {
        routeReport(null, activity, *extraFiles)
    }

    /**
     * The save-to-local setting picks the screen: set means ProblemReportingActivity, unset means
     * SendPRTActivity; both get the same type and files.
     */
    private fun routeReport(reportType: String?, activity: FragmentActivity, vararg extraFiles:String) {
        val settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        if (settings.isSaveLogToLocal) {
            ProblemReportingActivity.start(activity, reportType, extraFiles)
        } else {
            SendPRTActivity.startWithExtras(activity, reportType, extraFiles)
        }
    }

    @JvmStatic
    fun report(activity:FragmentActivity) {
        reportWithExtras(activity, "")
    }

    @JvmStatic
    fun reportWithExtras(activity: FragmentActivity, vararg extraFiles:String) {
        reportWithType(null, activity, *extraFiles)
    }

    @JvmStatic
    fun reportWithType(reportType: String?, activity: FragmentActivity, vararg extraFiles:String) {
        val crashHandlerProcess = JabberUtils.isCrashHandlerProcess()
        if (crashHandlerProcess) {
            routeReport(reportType, activity, *extraFiles)
        } else {
            val settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
            val diagnosticService = SFHelper.getDiagnosticService()
            // prepare runs on every non-crash path, before the certificate check.
            diagnosticService.prepare()

            if (settings.isPrtEncryptionEnabled() &&
                    !EncryptCertificateHelper.hasCertificate(activity)) {
                // The target must be set before the download starts, because the callback reads
                // files with !! when the result arrives.
                mCallback.setReportTarget(activity, *extraFiles)
                EncryptCertificateHelper.downloadCertificate2(activity, mCallback)
            } else {
                routeReport(reportType, activity, *extraFiles)
            }
        }
    }

}

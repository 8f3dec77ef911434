/*
 * Drives the problem-report settings screen. On view creation it reads the settings delegate,
 * shows the send and export buttons only when settings allow them, and asks the logger to flush;
 * the flush callback enables those buttons and records whether the flush succeeded. Sending starts
 * SendPRTActivity with extras forwarded from the hosting activity's intent. Exporting collects the
 * logs on the IO dispatcher, copies the zip into Downloads and toasts the saved path. The flags
 * logsFlushed and reportSent and the exportsRunning counter together decide when logs are cleared:
 * in onDestroyView, or by the last export to finish after the view is gone.
 */
package com.cisco.jabber.setting

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.loggerservicemodule.FlushResultCallback
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.SettingsDelegate
import com.cisco.jabber.service.logger.LoggerServiceManager
import com.cisco.jabber.system.prt.LogCollector
import com.cisco.jabber.system.prt.SendPRTActivity
import com.cisco.jabber.utils.ContentType
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import com.cisco.jabber.utils.PermissionUtils
import com.cisco.jabber.utils.Uri2Path
import com.cisco.jabber.widget.SwitchCompatView
import app.compat.SdkLevels
import app.compat.ViewUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.binding.SettingsPrtBinding

class PRTFragment : BaseSettingFragment() {

    /**
     * Set only by the flush callback in onCreateView, to that callback's success value. Both
     * log-clearing checks require it.
     */
    var logsFlushed = false
    private lateinit var systemConfigDelegate: SettingsDelegate
    /**
     * Becomes true after a send, an export, or a granted permission request. No shown code sets it
     * back to false.
     */
    var reportSent = false
    /**
     * Counts exports that have started but not finished. The increment and decrement both run
     * inside MainScope coroutines on the main thread.
     */
    private var exportsRunning = 0

    /**
     * Runs with the grant result. If permission is denied, nothing happens: no export starts and
     * reportSent is left unchanged.
     */
    private val storagePermissionLauncher =
        PermissionUtils.registerFragmentPermissionLauncher(this) { isGranted ->
            if (isGranted) {
                reportSent = true;
                exportLogToExternalStorage(JcfServiceManager.getInstance().configManager.allConfigForPRT)
            }
        }

    private fun exportLogToExternalStorage(allConfigPath: String) {

        // MainScope is not tied to the fragment's lifecycle, so an export keeps running after the
        // view is destroyed. This is why clearing may be done at the end of the coroutine instead
        // of in onDestroyView.
        MainScope().launch {
            exportsRunning++
            Toast.makeText(JabberApplication.getContext(), JabberApplication.getContext().getString(R.string.saving_to_local),
                Toast.LENGTH_SHORT).show()
            // Flushing, collecting and copying run off the main thread. The block returns
            // savedPath to the main-thread code below.
            val path =  withContext(Dispatchers.IO) {
                var savedPath: String = ""

                // Flush logs
                LoggerServiceManager.getInstance().flushLogs()

                val logs =
                    LogCollector.getInstance().exportLog(if (allConfigPath.isEmpty()) "" else allConfigPath)
                // Locale.US keeps the timestamp digits ASCII, so the file name does not depend on
                // the device locale.
                val time = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date())
                val name = String.format("Export_Jabber_Log_%s.zip", time)
                // On Q and later the zip is written through a media URI in the Downloads
                // collection. On older releases it is written straight to the public Downloads
                // path, which needs the storage permission checked on click.
                if (SdkLevels.isAtLeastQ) {
                    val saveUri: Uri? = FileUtils.createMediaUri(
                        JabberApplication.getContext(),
                        ContentType.Downloads,
                        name
                    )
                    // If no URI can be created, the failure is only logged. Nothing is copied,
                    // savedPath stays empty, and the success toast still appears.
                    if (saveUri == null) {
                        Logger.debug(
                            LoggerModule.JABBER,
                            PRTFragment::class.java,
                            "doInBackground",
                            "saveUri: null"
                        )
                    } else {
                        Logger.debug(
                            LoggerModule.JABBER,
                            PRTFragment::class.java,
                            "doInBackground",
                            "saveUri: $saveUri"
                        )
                        FileUtils.copyContentUri(
                            JabberApplication.getContext(),
                            Uri.parse("file://$logs"),
                            saveUri,
                            false
                        )
                        // Turns the content URI back into a file path for the toast. If the path
                        // cannot be resolved, savedPath stays empty.
                        val path = Uri2Path.getPathFromUri(JabberApplication.getContext(), saveUri)
                        if (path != null) {
                            savedPath = path
                        }
                    }
                } else {
                    savedPath = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        name
                    ).absolutePath
                    FileUtils.copyContentUri(
                        JabberApplication.getContext(),
                        Uri.parse("file://$logs"),
                        Uri.parse("file://$savedPath"),
                        false
                    )
                }
                savedPath
            }
            // onDestroyView skips clearing while any export is running, so the last export to
            // finish after the view is gone (view == null) clears instead. Example: with two
            // exports running when the view is destroyed, the count drops 2→1 with no clear, then
            // 1→0 and the logs are cleared.
            exportsRunning--
            if (exportsRunning == 0 && view == null && logsFlushed && reportSent) {
                ClearLogsTask.clearLogs(true)
            }

            // Uses the application context, so the toast still shows after the fragment's view is
            // destroyed.
            Toast.makeText(JabberApplication.getContext(), JabberApplication.getContext().getString(R.string.save_to_local_successfully, path),
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both report buttons start disabled. onCreateView calls this before requestFlush, so the
     * callback's enable is applied after this disable.
     */
    private fun setupViews() {
        if (JcfServiceManager.getInstance().configManager.settingsDelegate.isPrtEnabled()) {
            binding.sendReportButton.isEnabled = false
            binding.sendReportButton.visibility = View.VISIBLE
            binding.sendReportButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Rapid repeated taps are ignored, so a double tap opens only one send screen.
                    if (!ViewUtils.isDoubleClick()) {
                        Logger.info(
                            LoggerModule.JABBER,
                            this,
                            "onClick",
                            "Send problem report clicked"
                        )
                        reportSent = true
                        sendProblemReport()
                    }
                }
            })
        }
        if (JcfServiceManager.getInstance().configManager.settingsDelegate.isSaveLogToLocal()) {
            binding.exportReportButton.isEnabled = false
            binding.exportReportButton.visibility = View.VISIBLE
            binding.exportReportButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Logger.info(
                        LoggerModule.JABBER,
                        this,
                        "onClick",
                        "Save to local clicked"
                    )

                    val requiredPermissions = PermissionUtils.MEDIA_PERMISSIONS
                    // With the permissions already held, the export starts at once. Otherwise the
                    // launcher asks for them, and its callback starts the export only if they are
                    // granted.
                    if (PermissionUtils.fragmentHasPermissions(this@PRTFragment, *requiredPermissions)) {
                        reportSent = true
                        exportLogToExternalStorage(JcfServiceManager.getInstance().configManager.allConfigForPRT)
                    } else {
                        storagePermissionLauncher.launch(requiredPermissions)
                    }
                }
            })
        }
        // Clearing is not done here; the listener only opens a confirmation screen.
        binding.clearLogButton.setOnClickListener(ClearLogsClickListener())
        binding.loggingSwitch.setOnCheckedChangeListener(LogLevelSwitchListener())

        var isDetailedLoggingEnabled: Boolean
        // When isClickDetailLog is true, the switch shows the value that setDetailLogEnabled
        // stores. Otherwise it shows isDetailedLoggingEnabled.
        if ( systemConfigDelegate.isClickDetailLog()) {
            isDetailedLoggingEnabled = systemConfigDelegate.isDetailLogEnabled()
        } else {
            isDetailedLoggingEnabled = systemConfigDelegate.isDetailedLoggingEnabled()
        }
        binding.loggingSwitch.setChecked(isDetailedLoggingEnabled)
    }

    private fun sendProblemReport() {
        // Returns without doing anything if the fragment is not attached to an activity.
        val activity: Activity = activity ?: return
        var extras: Bundle? = null
        if (activity.getIntent() != null) {
            extras = activity.getIntent().extras
        }
        // The report type and the extra file list are read from the hosting intent's extras under
        // fixed keys. A missing key gives null.
        if (extras != null) {
            SendPRTActivity.startWithExtras(
                activity,
                extras.getString("tag_problem_report_type"),
                extras.getStringArray("tag_extra_files")
            )
        } else {
            SendPRTActivity.start(activity)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding and systemConfigDelegate are both lateinit and are read in setupViews, so they
        // must be assigned before it runs.
        binding = SettingsPrtBinding.inflate(inflater, container, false)
        systemConfigDelegate = JcfServiceManager.getInstance().configManager.settingsDelegate
        setupViews()
        setTitleRes(R.string.problem_report_title)
        LoggerServiceManager.getInstance().requestFlush(object : FlushResultCallback {
            override fun OnFlushCompleted(success: Boolean) {
                Logger.info(
                    LoggerModule.JABBER,
                    this,
                    "OnFlushCompleted",
                    ""
                )
                binding.sendReportButton.isEnabled = true
                binding.exportReportButton.isEnabled = true
                // A failed flush still enables the buttons, but logsFlushed stays false, so logs
                // are never cleared for this view.
                logsFlushed = success
            }
        })
        return binding.root
    }

    lateinit var binding: SettingsPrtBinding

    /**
     * While exportsRunning is above zero, clearing is left to the export coroutine's own check.
     */
    override fun onDestroyView() {
        // Only clear logs if they have been flushed, the report has been sent and no export is running
        if (logsFlushed && reportSent && exportsRunning == 0) {
            ClearLogsTask.clearLogs(true)
        }
        super.onDestroyView()
    }

    class ClearLogsClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            Logger.info(LoggerModule.JABBER, this, "onClick", "Clear logs clicked")
            // Uses the clicked view's context to start the confirmation activity.
            ConfirmClearLogDialogActivity.start(v.context)
        }
    }

    /**
     * on and off the log level.
     */
    class LogLevelSwitchListener : SwitchCompatView.OnCheckedChangeListener {
        override fun onCheckedChanged(view: View, isChecked: Boolean) {
            // Detail level 2 is detailed logging, 1 is basic logging
            if (isChecked) {
                Logger.info(
                    LoggerModule.JABBER,
                    this,
                    "onCheckedChanged",
                    "switch log detail level to Detailed"
                )
                Logger.setLogLevel(2)
            } else {
                Logger.info(
                    LoggerModule.JABBER,
                    this,
                    "onCheckedChanged",
                    "switch log detail level to Basic"
                )
                Logger.setLogLevel(1)
            }

            // Saves the switch state so that setupViews reads it back through isDetailLogEnabled
            // when isClickDetailLog is true.
            JcfServiceManager.getInstance().configManager.settingsDelegate.setDetailLogEnabled(isChecked)
        }
    }
}

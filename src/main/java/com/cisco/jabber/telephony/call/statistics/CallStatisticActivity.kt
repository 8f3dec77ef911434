/*
 * Shows the media statistics of one telephony conversation in a tabbed pager. The user can copy
 * them to the clipboard or send them by mail as an attached file. On creation it reads the
 * conversation ID and the audio-only flag from the launch intent and resolves the conversation
 * delegate. It then builds the pager adapter before the tabs are attached to it. Copy and mail
 * both build the same text by walking the adapter's pages, and a receiver closes the screen when a
 * different conversation is announced.
 */
package com.cisco.jabber.telephony.call.statistics

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.compat.ActivityFinder
import app.compat.UriGrantUtil
import app.compat.ViewUtils
import app.startup.HalfDisplayActivity
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.system.prt.LogCollector
import com.cisco.jabber.utils.ClipboardUtils
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.google.android.material.tabs.TabLayout
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The delegate stays null only when the launch intent names no conversation the telephony
 * controller knows. The pager fields are lateinit and are set by setupViewPager during creation.
 */
class CallStatisticActivity : HalfDisplayActivity() {
    private var conversationDelegate: TelephonyConversationDelegate? = null
    private lateinit var mCallStatisticsPagerAdapter: StatisticsPagerAdapter
    private lateinit var mViewPager: ViewPager2

    override fun isMinimizedCallsEnabled(): Boolean {
        return false
    }

    override fun finish() {
        super.finish()
        // Runs on every finish, including the early one from loadConversation and the one from the
        // receiver. The statistics file is therefore removed whether or not sendViaMail ever wrote
        // it.
        FileUtils.deleteFileByPath(LogCollector.getInstance().mediaStatLogPath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.call_statistic_menu, menu)
        return true
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setTitle(R.string.call_statistics_title)
        setContentView(R.layout.call_statistic_activity)
        // Must run first so the delegate is set before any statistics text can be built.
        loadConversation()
        // Must come before setupToolbarAndTabs, which reads both lateinit pager fields and would
        // throw if they were still unset.
        setupViewPager()
        setupToolbarAndTabs()
        setupSendButton()
        // Registered here and unregistered in onMAMDestroy, so the receiver lives exactly as long
        // as the activity.
        registerConversationReceiver()
        setUsesActionMode(true)
        JabberUtils.setupLockScreenWindow(this, true)
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        unregisterConversationReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.copy) {
            Logger.log(Logger.LoggerModule.TELEPHONY, "CallStatisticActivity", "OnOptionsItemSelected", "[Jabber].[UI_ACTION].[CLICK]")
            copyStatisticsToClipboard()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun copyStatisticsToClipboard() {
        val text = buildStatisticsText()
        ClipboardUtils.copyToClipboard(this, text)
    }

    private fun buildStatisticsText(): String {
        val totalStatistics = StringBuilder()
        // Each adapter position is mapped to a media index, so the text follows page order. A
        // video call gives the video text, a blank line, then the audio text. Indices other than 0
        // or 1 add nothing.
        for (i in 0 until mCallStatisticsPagerAdapter.itemCount) {
            // 0 is the video page, 1 the audio page
            when (mCallStatisticsPagerAdapter.resolveMediaIndex(i)) {
                0 -> totalStatistics
                    .append(CallStatisticsFormatter.buildVideoCopyText(this, conversationDelegate!!))
                    .append("\n\n")
                1 -> totalStatistics.append(CallStatisticsFormatter.buildAudioCopyText(this, conversationDelegate!!))
            }
        }
        return totalStatistics.toString()
    }

    private fun setupSendButton() {
        findViewById<Button>(R.id.send_btn).setOnClickListener { onSendButtonClicked(this,it) }
    }

    private fun onSendButtonClicked(activity: CallStatisticActivity, view: View) {
        Logger.log(Logger.LoggerModule.TELEPHONY, "CallStatisticActivity", "sendViaMail", "[Jabber].[UI_ACTION].[CLICK]")
        activity.sendViaMail()
    }

    private fun setupToolbarAndTabs() {
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // A missing extra defaults to false, so the tabs stay visible unless the caller marks the
        // call as audio-only.
        val isAudioCall = intent.getBooleanExtra("IS_AUDIO_CALL", false)
        mCallStatisticsPagerAdapter.attachTabs(mViewPager, tabLayout)

        ViewUtils.setVisibleOrGone(tabLayout, !isAudioCall)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViewPager() {
        val fm = supportFragmentManager
        val isAudioCall = intent.getBooleanExtra("IS_AUDIO_CALL", false)
        // The adapter gets the same audio-only flag that setupToolbarAndTabs reads, so the pages
        // and the tab visibility agree.
        mCallStatisticsPagerAdapter = StatisticsPagerAdapter(fm, isAudioCall, this)
        mViewPager = findViewById(R.id.pager)
        mViewPager.adapter = mCallStatisticsPagerAdapter
    }

    private fun loadConversation() {
        intent?.apply {
            val conversationID = getStringExtra("CONVERSATION_ID")
            conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationDelegate(conversationID)
            // Calling finish here does not return from onMAMCreate. The remaining setup steps
            // still run even when no delegate was found.
            conversationDelegate ?: finish()
        }
    }
    /**
     * Lazy, so registerConversationReceiver and unregisterConversationReceiver use the same
     * receiver instance.
     */
    private val mBroadcastReceiver: BroadcastReceiver by lazy {
        // Create an anonymous implementation of BroadcastReceiver
        object : MAMBroadcastReceiver() {
            override fun onMAMReceive(context: Context, intent: Intent) {
                val currentConversationId = this@CallStatisticActivity.intent.getStringExtra("CONVERSATION_ID")
                val newConversationId = intent.getStringExtra("CONVERSATION_ID")

                // A broadcast for the same ID keeps the screen open, and so does one where both
                // IDs are null. Any other ID closes it, since the statistics would belong to a
                // call that is no longer current.
                if (newConversationId != currentConversationId) {
                    finish()
                }
            }
        }
    }

    private fun registerConversationReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("new_conversation_created")
        ActivityFinder.registerReceiver(this, mBroadcastReceiver, intentFilter, false)
    }

    private fun unregisterConversationReceiver() {
        unregisterReceiver(mBroadcastReceiver)
    }

    private fun sendViaMail() {
        lifecycleScope.launch {
            // The text is built on the main thread, where the delegate and adapter are read. Only
            // the file write moves to the IO dispatcher.
            val statistics = buildStatisticsText()
            val filepath = withContext(Dispatchers.IO) {
                FileUtils.writeStringToFile(LogCollector.getInstance().mediaStatLogPath, statistics)
                LogCollector.getInstance().mediaStatLogPath
            }
            // Back on the main thread after withContext returns. If the activity is destroyed
            // first, lifecycleScope cancels the coroutine and no chooser appears.
            sendStatisticsEmail(this@CallStatisticActivity, filepath)
        }
    }

    companion object StatisticsMailer {
        private fun sendStatisticsEmail(activity: Activity, filepath: String) {
            val appVersion = JabberUtils.getAppVersion()
            // Locale.US keeps the digits and separators of the timestamp independent of the device
            // language.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH':'mm':'ss", Locale.US)
            val date = simpleDateFormat.format(Date())

            // The subject is the localized title, a space, the app version, a colon and space,
            // then the timestamp.
            val emailSubject = activity.getString(R.string.call_statistics_email_subject) + " " + appVersion + ": " + date
            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The rfc822 type asks for apps that handle mail messages.
                type = "message/rfc822"
                putExtra(Intent.EXTRA_EMAIL, arrayOf("reports@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.problem_report_email_text))

                // The file is attached only when the path is non-empty.
                if (!TextUtils.isEmpty(filepath)) {
                    putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, File(filepath)))
                }
            }
            // Grants read access on the file's URI to mail apps so the chosen app can open the
            // attachment.
            UriGrantUtil.grantUriToMailApps(activity, emailIntent, FileUtils.getFileUri(activity, File(filepath)), Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // Wrapping the intent in a chooser lets the user pick the mail app under a localized
            // title instead of using a default.
            activity.startActivity(
                Intent.createChooser(
                    emailIntent,
                    activity.getString(R.string.problem_report_email_title)
                )
            )
        }
    }
}

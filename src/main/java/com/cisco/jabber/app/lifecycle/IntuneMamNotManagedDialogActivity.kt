/*
 * A dialog activity asking the user to enroll the device, opened by the activity monitor when no
 * primary user name is set. launch starts it in a new task. Back presses are ignored. The positive
 * button opens the Company Portal store page, then finishes the dialog and ends the whole process.
 */
package com.cisco.jabber.app.lifecycle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cisco.im.intune.R
import com.cisco.jabber.app.DialogActivity
import com.cisco.jabber.utils.IntentUtils
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

class IntuneMamNotManagedDialogActivity : DialogActivity() {

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setTitle(R.string.enroll_your_device)
        setDialogMessage(R.string.intune_mam_not_managed)
        setPositiveButtonText(R.string.ok)
    }

    /**
     * Left empty so the dialog cannot be dismissed with back.
     */
    override fun onBackPressed() {}

    override fun onClick(v: View) {
        super.onClick(v)

        // button1 is the platform id of the positive button.
        if (v.id == android.R.id.button1) {
            val url = "https://play.google.com/store/apps/details?id=com.microsoft.windowsintune.companyportal"

            IntentUtils.openUrl(this, url)
            finish()
            System.runFinalization()
            // Ending the process makes the next launch start from scratch and run the enrolment
            // check again.
            exitProcess(0)
        }
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, IntuneMamNotManagedDialogActivity::class.java)
            // NEW_TASK lets launch start the activity from any Context, not only from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

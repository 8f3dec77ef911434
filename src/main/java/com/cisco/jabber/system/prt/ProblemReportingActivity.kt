/*
 * Hosts the problem report screen from its layout. start builds the launch intent with the report
 * type (which may be null) and the extra file paths under fixed keys, so whatever reads them must
 * use the same keys.
 */
package com.cisco.jabber.system.prt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.startup.BaseActivity
import com.cisco.im.intune.R
import kotlin.jvm.JvmStatic

class ProblemReportingActivity : BaseActivity() {

    public override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.activity_problem_report)
        setTitle(R.string.problem_report_title)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, reportType: String?, extraFiles:Array<out String>) {
            context.startActivity(Intent(context, ProblemReportingActivity::class.java)
                    .apply {
                        putExtra("tag_problem_report_type", reportType)
                        // Stored as a String array extra, so readers must fetch it as an array.
                        putExtra("tag_extra_files", extraFiles)
                    })
        }
    }
}

/*
 * Hosts TeamsShareFragment in a half-display activity: on creation it sets a single content frame
 * as the layout, turns on the up arrow, and places the fragment in that frame.
 */
package com.cisco.jabber.im.chat.autosend

import android.os.Bundle
import app.startup.HalfDisplayActivity
import app.teams.share.TeamsShareFragment
import com.cisco.im.intune.R

class TeamsChooseContactActivity : HalfDisplayActivity() {

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.frame_content)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the existing one and another replace would build a second
        // fragment.
        if (savedInstanceState == null) {
            val fragment = TeamsShareFragment()
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.content_frame, fragment)
            transaction.commitAllowingStateLoss()
        }
    }
}

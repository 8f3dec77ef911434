/*
 * Hosts the add-directory-group screen as a half-display activity whose content is the
 * activity_ad_add layout.
 */
package com.cisco.jabber.contact.ad;

import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

public class AdAddActivity extends HalfDisplayActivity
{
    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_add);
    }
}

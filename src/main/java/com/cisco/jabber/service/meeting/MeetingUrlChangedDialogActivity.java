/*
 * Dialog activity that can be started from any Context, because show adds FLAG_ACTIVITY_NEW_TASK,
 * which Android requires when the caller is not an activity. onMAMCreate sets the title, the
 * message and the two button labels. onClick opens the meeting settings for the positive button
 * and then passes every click to the base class.
 */
package com.cisco.jabber.service.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;

/**
 * Tells the user that the meeting site changed and its account was removed; the settings button
 * opens the meeting account settings to set it up again.
 */
public class MeetingUrlChangedDialogActivity extends DialogActivity {

    public static void show(Context context) {
        Intent intent = new Intent(context, MeetingUrlChangedDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setTitle(R.string.meeting_url_change_dialog_title);
        setDialogMessage(R.string.meeting_url_change_dialog_content);
        setPositiveButtonText(R.string.settings);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    public void onClick(View v) {
        // android.R.id.button1 is the positive button; any other button goes only to the base
        // handler.
        if (v.getId() == android.R.id.button1) {
            SettingsActivity.start(this, SettingId.webex_meeting_settings);
        }
        // Runs for every button, after settings have been opened, so the base class still sees
        // each click.
        super.onClick(v);
    }
}

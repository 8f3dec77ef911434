/*
 * Shows the sign-in layout and, if FIPS mode setup failed, a dialog that cannot be dismissed by
 * tapping outside. The dialog's button closes every activity in the task and terminates the
 * process. If FIPS did not fail, only the layout is shown.
 */
package com.cisco.jabber.signin.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.jcf.FipsUtils;

import app.startup.DialogUtils;

public class FipsErrorActivity extends BaseActivity {
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_new);
        if (FipsUtils.isFipsModeFailed()) {
            DialogUtils.showIconResourceDialog(this, R.string.fips_set_failed_title, R.string.fips_set_failed_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finishAffinity closes this task's activities, then System.exit(0)
                            // ends the process.
                            finishAffinity();
                            System.exit(0);
                        }
                    }).setCanceledOnTouchOutside(false);
        }
    }
}

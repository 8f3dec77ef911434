/*
 * Crash screen started in a fresh task after a crash, offering to send a problem report, view the
 * crash message, relaunch the app or quit. The crash type name and message travel in the starting
 * intent and are read back on create; the last captured log is deleted when the screen is
 * destroyed.
 */
package com.cisco.jabber.crashhandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.service.telemetry.TelemetryReporter;
import com.cisco.jabber.system.prt.LogCollector;
import com.cisco.jabber.system.prt.ReportUtil;

import app.startup.TapjackProtectedActivity;

public class CrashHandlerActivity extends TapjackProtectedActivity implements View.OnClickListener {

    /**
     * The extra key is the enum's simple name, and its value is the crash type's name.
     */
    public static final String EXTRA_CRASH_TYPE = CrashHandler.CrashType.class.getSimpleName();

    private String crashTypeName;
    private String crashMessage;

    private void showCrashDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prt_component_crash))
                .setMessage(crashMessage)
                .create()
                .show();
    }

    public static void startCrashActivity(Context context, CrashHandler.CrashType type){
        startCrashActivityWithMessage(context, type, "NO MESSAGE");
    }

    public static void startCrashActivityWithMessage(Context context, CrashHandler.CrashType type, String message) {
        final Intent intent = new Intent(context, CrashHandlerActivity.class);
        // A new task is required because the crash handler passes the application context;
        // clearing the task removes whatever activities were left in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra(EXTRA_CRASH_TYPE, type.name());
        intent.putExtra("tag_crash_message", message);

        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_prt:
                // Sends the report tagged with the crash type name read from the intent.
                ReportUtil.reportWithType(crashTypeName, CrashHandlerActivity.this, "");
                break;
            case R.id.show_crash_message:
                showCrashDialog();
                break;
            case R.id.relaunch_jabber:
                Navigator.startJabberLauncher(this);
                finish();
                break;
            case R.id.quit:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.crash_handler);

        crashTypeName = getIntent().getStringExtra(EXTRA_CRASH_TYPE);
        crashMessage = getIntent().getStringExtra("tag_crash_message");

        // Reported here as well, which also covers native crashes, whose handler does not report
        // it.
        TelemetryReporter.reportAppCrashed(true);
        TelemetryReporter.reportAppInUseEnd();
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Removes the log trace captured at crash time, so it does not outlive this screen.
        LogCollector.getInstance().deleteLastLog();
    }

}

package com.cisco.jabber.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.open;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.PreviewImageUriActivity;
import com.cisco.jabber.system.prt.LogCollector;
import com.cisco.jabber.system.prt.SendPRTActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** L1: the problem report screen sends a report of a chosen type, saves the logs, or clears them after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PRTFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SignedInUser.signIn();
    }


    private Activity openReportScreen() throws InterruptedException {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.problem_reporting_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        // the buttons are enabled once the logger has flushed
        waitFor(() -> screen.findViewById(R.id.prt_sendreport_btn).isEnabled());
        return screen;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static File writeLog(String name) throws Exception {
        File dir = LogCollector.getInstance().getLogDir();
        dir.mkdirs();
        File log = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("a log line\n".getBytes("UTF-8"));
        }
        return log;
    }

    @Test
    public void clearLogsAfterConfirmationDeletesTheLogFiles() throws Exception {
        File log = writeLog("app-1.log");
        Activity screen = openReportScreen();

        screen.findViewById(R.id.clear_log_btn).performClick();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertNotNull(confirm);
        assertEquals(ConfirmClearLogDialogActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(log.exists());

        Activity dialog = Robolectric.buildActivity(ConfirmClearLogDialogActivity.class, confirm).setup().get();
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> !log.exists() && ShadowToast.getLatestToast() != null);

        assertFalse(log.exists());
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.clear_logs_done), toastText());
    }

    @Test
    public void saveToLocalExportsTheLogs() throws Exception {
        writeLog("app-2.log");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Activity screen = openReportScreen();

        screen.findViewById(R.id.prt_export_report_btn).performClick();
        String saving = app.getString(R.string.saving_to_local);
        waitFor(() -> ShadowToast.shownToastCount() >= 2);

        assertTrue(ShadowToast.showedToast(saving));
        String saved = ShadowToast.getTextOfLatestToast();
        String path = saved.substring(saved.indexOf('/'));
        assertEquals(app.getString(R.string.save_to_local_successfully, path), saved);
        assertTrue(path, new File(path).length() > 0);
    }

    @Test
    public void pickedScreenshotOpensInAPreviewThatSharesIt() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SendPRTActivity.start(screen);
        SendPRTActivity send = Robolectric.buildActivity(SendPRTActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        send.findViewById(R.id.screenshot_add).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        RecyclerView images = send.findViewById(R.id.image_list);
        images.measure(0, 0);
        images.layout(0, 0, 1000, 1000);

        images.getChildAt(0).findViewById(R.id.prt_image_view).performClick();
        Activity preview = open(PreviewImageUriActivity.class);
        preview.findViewById(R.id.share_photo).performClick();

        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picked, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendReportWithAChosenTypeMailsAZipHoldingTheAppsOwnLog() throws Exception {
        Activity screen = openReportScreen();
        assertEquals(app.getString(R.string.prt_send_report),
                ((TextView) screen.findViewById(R.id.prt_sendreport_btn)).getText().toString());
        // taps closer together than the double-tap guard are ignored; this one comes later
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen.findViewById(R.id.prt_sendreport_btn).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendPRTActivity.class.getName(), started.getComponent().getClassName());
        SendPRTActivity send = Robolectric.buildActivity(SendPRTActivity.class, started).setup().get();

        // no type came with the intent, so the user picks one
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView typeList = types.getListView();
        shadowOf(typeList).performItemClick(1);
        assertEquals("Chat", ((TextView) send.findViewById(R.id.problem_report_label)).getText().toString());
        TextInputLayout description = send.findViewById(R.id.textContainer);
        assertEquals(app.getString(R.string.prt_description_hint), description.getHint().toString());
        ((EditText) send.findViewById(R.id.prt_description)).setText("messages arrive late");
        shadowOf(send).clickMenuItem(R.id.send_prt_menu);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("messages arrive late", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri report = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        File zipFile = new File(LogCollector.getInstance().getZipLogPath().get(0));
        assertEquals(zipFile.getName(), report.getLastPathSegment());
        String appLog = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("app.log")) {
                    appLog = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull("no app log in the report", appLog);
        assertTrue(appLog, appLog.contains("Send problem report clicked"));
    }
}

/*
 * Checks the app's crash path under Robolectric. A Java exception on any thread, or a native crash
 * report, starts CrashHandlerActivity in a new task tagged with the crash type. That screen can
 * start a problem report and show the crash message. crashScreenIntent takes and checks the next
 * activity the application started, and open builds the crash screen from that intent and drains
 * the main looper.
 */
package com.cisco.jabber.crashhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.start.HostInstrumentation;
import com.cisco.jabber.system.prt.ProblemReportingActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** L2: an uncaught crash opens the crash screen, from which a problem report is started. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Reads the intent from the application's shadow, not an activity's. The NEW_TASK flag is
     * asserted because starting an activity from a non-activity context needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Intent crashScreenIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no crash screen", started);
        assertEquals(CrashHandlerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    private Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(CrashHandlerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenThatSendsAReport() throws Exception {
        // installed at start-up by the application
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        IllegalStateException boom = new IllegalStateException("boom");
        AtomicReference<Throwable> handlerThrew = new AtomicReference<>();
        // The thread throws at once, and this exact exception instance is later compared by
        // identity.
        Thread crashing = new Thread(() -> {
            throw boom;
        });
        // the JVM ignores what a default handler throws; this one is caught and checked
        crashing.setUncaughtExceptionHandler((thread, e) -> {
            // Forwards to the default handler by hand, so anything it throws is stored in
            // handlerThrew. The test requires that nothing is stored.
            try {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, e);
            } catch (Throwable t) {
                handlerThrew.set(t);
            }
        });
        crashing.start();
        // join waits for both the thread and its handler to finish before anything is checked.
        crashing.join();
        assertNull(handlerThrew.get());
        // handed on to the runtime's handler, which ends the process on a device
        assertSame(boom, HostInstrumentation.processCrash);
        // Drains the main looper before reading the started intent, so any start posted to the
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = crashScreenIntent();
        assertEquals("JAVA", intent.getStringExtra(CrashHandlerActivity.EXTRA_CRASH_TYPE));

        Activity screen = open(intent);
        // send_prt starts ProblemReportingActivity from the crash screen itself, so the screen's
        // own shadow holds that intent.
        screen.findViewById(R.id.send_prt).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertNotNull(report);
        assertEquals(ProblemReportingActivity.class.getName(), report.getComponent().getClassName());
    }

    @Test
    public void nativeCrashOpensTheScreenWhoseDialogShowsTheMessage() {
        // A native crash arrives through this static call with no exception object. The screen is
        // tagged NATIVE, and its dialog shows the NO MESSAGE text.
        CrashHandler.onNativeCrashed();

        Intent intent = crashScreenIntent();
        assertEquals("NATIVE", intent.getStringExtra(CrashHandlerActivity.EXTRA_CRASH_TYPE));

        Activity screen = open(intent);
        screen.findViewById(R.id.show_crash_message).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("NO MESSAGE",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

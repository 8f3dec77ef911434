/*
 * Brings the shared telephony fakes and the app into a signed-in state with a phone line, and
 * drives the Robolectric main looper for the call tests. signInWithPhone ends leftover calls, sets
 * the managed user and the server, runs the app's own email and credential sign-in steps, then
 * registers a device only if none is selected. idle runs main-thread work that is due now, and
 * waitFor repeats that while also letting real time pass, so work on other threads can move on
 * too.
 */
package com.cisco.jabber.telephony.call;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.provision.EventRecord;
import app.security.SecureBytes;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test setup for the call tests: a managed user, a server with phone service on, a user signed in through
 * the app's own sign-in steps, and a softphone device with one line.
 */
public final class CallsWorld {
    private CallsWorld() {
    }

    /**
     * Can run at the start of every test: each step either resets shared state or is skipped when
     * an earlier test already did it, so a second call reaches the same signed-in state with one
     * device.
     */
    public static void signInWithPhone(String line) {
        // The hub outlives a test, so calls left by an earlier test end the way a far end ends them.
        TelephonyConversationVector left = SFHelper.getTelephonyService().getLocalConversations();
        for (int i = 0; i < left.size(); i++) {
            TelephonyServerSide.remoteHangsUp(left.get(i).getConversationId());
        }
        // The MAM user info is registered as a lambda that returns a fixed account name, so code
        // asking for the managed user finds one.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount("alice", "secret");
        SystemServerSide.setServerConfig("Telephony_Enabled", "true");
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getLifeCycleManager();
        lifeCycle.sendEmailMessage("alice@example.test");
        // The email step ends either by handing out a non-zero authenticator id for the credential
        // step or by signing in without it; waiting on both keeps the wait from timing out in the
        // second case.
        waitFor(() -> lifeCycle.getAuthenticatorId2() != 0 || lifeCycle.isSignedIn());
        if (!lifeCycle.isSignedIn()) {
            EventRecord account = new EventRecord();
            account.username = "alice";
            account.password = new SecureBytes("secret".getBytes(StandardCharsets.UTF_8));
            // The credentials must carry the authenticator id from the email step; a zero id
            // cannot reach here, because the wait only ends on a non-zero id or a sign-in.
            account.authenticatorId = lifeCycle.getAuthenticatorId2();
            account.rememberMe = true;
            lifeCycle.sendCredentialsMessage(account);
            waitFor(lifeCycle::isSignedIn);
        }
        // Registering only when no device is selected keeps a repeated sign-in from adding a
        // second device for the same user.
        if (SFHelper.getTelephonyService().getSelectedDevice() == null) {
            TelephonyServerSide.registerDevice("CSFALICE", line);
        }
        // Drains the main looper so callbacks from the registration have run before the test goes
        // on.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition until it holds, draining the main looper and sleeping 20 ms of real time
     * between checks; after 10 s of wall-clock time it fails with an AssertionError.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 10_000;
        long wallEnd = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > wallEnd) {
                throw new AssertionError("condition not reached in time");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt keeps the thread's flag set and returns at once, without checking
                // the condition again.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last drain runs whatever the condition's change posted to the main thread.
        idle();
    }
}

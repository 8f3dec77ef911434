/*
 * Test helper that brings the app to a signed-in state and tears it down again. signIn registers a
 * managed-device user, gives the server side one account, starts sign-in with an email address
 * and, if credentials are asked for, supplies them with the authenticator id the app handed out.
 * signOut resets the app and both server sides. waitFor drives all of this: it runs the main
 * looper until a condition holds or ten seconds pass, and it is shared with the test classes that
 * import it.
 */
package com.cisco.jabber.setting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.provision.EventRecord;
import app.security.SecureBytes;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test setup for screens that need a signed-in user: a managed device, a server on this machine with one
 * account, and that user signed in through the app's own sign-in steps.
 */
public final class SignedInUser {
    private SignedInUser() {
    }

    /**
     * Fails with AssertionError if the app is not ready to use once the last wait ends; the
     * account "alice"/"secret" given here is the one the credential step sends back.
     */
    public static void signIn() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount("alice", "secret");
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getLifeCycleManager();
        lifeCycle.sendEmailMessage("alice@example.test");
        // Stops either when the app has assigned an authenticator id, meaning it wants
        // credentials, or when sign-in already finished without them.
        waitFor(() -> lifeCycle.getAuthenticatorId2() != 0 || lifeCycle.isSignedIn());
        if (!lifeCycle.isSignedIn()) {
            EventRecord account = new EventRecord();
            account.username = "alice";
            account.password = new SecureBytes("secret".getBytes(StandardCharsets.UTF_8));
            // The credentials only count for the exchange the app opened, so they carry the id
            // read after the wait, not a fixed value.
            account.authenticatorId = lifeCycle.getAuthenticatorId2();
            account.rememberMe = true;
            lifeCycle.sendCredentialsMessage(account);
        }
        waitFor(lifeCycle::isReadyToUse);
        // waitFor returns quietly on timeout or interrupt, so the state is checked once more here
        // to fail loudly.
        if (!lifeCycle.isReadyToUse()) {
            throw new AssertionError("not signed in");
        }
    }

    /** Signs the user out of the app and forgets what the server sides were given. */
    public static void signOut() {
        // App reset comes first, then the server-side stores, then one looper pass so work posted
        // by the reset runs before the next test.
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        ContactServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // 10_000_000_000 ns is 10 s; nanoTime is used because only the difference between two
        // readings matters.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up waiting; the caller sees the condition
                // still false.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last pass also runs anything posted in the same turn the condition became true, or
        // when the loop never ran.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

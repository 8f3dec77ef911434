/*
 * Checks where JabberLauncher sends the user: the licence screen while eula_version is empty, the
 * welcome screen while welcome_version is empty, SignInActivity when signed out, HomeActivity2
 * once signed in, and nowhere when a launcher intent reaches an activity that is not the task
 * root. setUp stores both onboarding versions so that, by default, only the sign-in state decides.
 * signIn and drainWorkThread are public and shared by the other screen tests, which need a
 * signed-in session before building their activities.
 */
package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.signin.ui.EulaActivity;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.cisco.jabber.signin.ui.WelcomeActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.OnboardingPrefs;
import app.provision.EventRecord;
import app.security.SecureBytes;

/** A1: the launcher routes to the licence, welcome, sign-in or home screen. */
@RunWith(RobolectricTestRunner.class)
public class JabberLauncherTest {

    @Before
    public void setUp() {
        OnboardingPrefs.getInstance().putString("eula_version", "1.0");
        OnboardingPrefs.getInstance().putString("welcome_version", "7");
    }

    @After
    public void tearDown() throws Exception {
        // Both the client session and SystemServerSide are reset, and the final idle runs whatever
        // the resets posted, so no sign-in carries over into the next test.
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher must finish itself after routing; the result is the first activity it started,
     * or null if it started none.
     */
    private Intent launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JabberLauncher.class);
        JabberLauncher launcher = Robolectric.buildActivity(JabberLauncher.class, intent).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs what the sign-in screens hand to the work thread, and waits for it. */
    public static void drainWorkThread() throws InterruptedException {
        // Posts a marker behind everything already queued on the work thread's looper; a looper
        // runs posted tasks in order, so when the marker counts down every earlier task has run.
        // The 10 second limit fails the test instead of hanging, and the main-looper idle then
        // runs any results posted back.
        CountDownLatch done = new CountDownLatch(1);
        new Handler(JabberApplication.getWorkThreadLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sign-in runs as two drained steps on the lifecycle manager; the credentials record reads
     * getAuthenticatorId() only after the email step has been processed, so the first drain must
     * stay before it.
     */
    public static void signIn(String user, String password) throws InterruptedException {
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount(user, password);
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
        lifeCycle.sendEmailMessage(user);
        drainWorkThread();
        lifeCycle.sendCredentialsMessage(EventRecord.create(user,
                new SecureBytes(password.getBytes(StandardCharsets.UTF_8)), lifeCycle.getAuthenticatorId(), true));
        drainWorkThread();
    }

    @Test
    public void licenceNotAcceptedShowsEula() {
        OnboardingPrefs.getInstance().putString("eula_version", "");
        assertEquals(EulaActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void welcomeNotSeenShowsWelcome() {
        OnboardingPrefs.getInstance().putString("welcome_version", "");
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedOutShowsSignIn() {
        assertEquals(SignInActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInShowsHome() throws Exception {
        signIn("user@example.test", "secret");
        assertTrue(JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn());
        assertEquals(HomeActivity2.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void launcherIntentOfRunningTaskOnlyFinishes() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), JabberLauncher.class);
        org.robolectric.android.controller.ActivityController<JabberLauncher> controller =
                Robolectric.buildActivity(JabberLauncher.class, intent);
        // setIsTaskRoot is applied to the unbuilt activity, before setup runs onCreate, so the
        // launcher sees itself as not the task root from the start.
        shadowOf(controller.get()).setIsTaskRoot(false);
        JabberLauncher launcher = controller.setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}

/*
 * Runs sign-in end to end under Robolectric against SystemServerSide and ContactServerSide, which
 * setUp points at localhost with one account. Every test starts through submitEmail, which builds
 * SignInActivity, types the address and submits it. credentialsScreen and submit add the
 * credential form on top of that. Server responses are handled on the work thread, so
 * drainWorkThread follows every user action before anything is asserted. Tests change the server
 * first, for example with a single sign-on page or an invalid certificate, and then drive the same
 * screens. tearDown signs out after each test.
 */
package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.cert.CertAlertActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.setting.SignedInUser;
import com.cisco.jabber.signin.sso.SSOActivity;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A4, A5, A6 and A8: discovery by e-mail, then signing in with user name and password or single sign-on;
 * an invalid server certificate is put to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * The same address serves as the MAM identity, the server account and the text typed into
     * every e-mail field, so all three always match.
     */
    private static final String USER = "user@example.test";
    /**
     * PEM text handed to setInvalidCertificate as the certificate the server presents; the tests
     * only check that the prompt names the host.
     */
    private static final String CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n"
            + "MIIBkDCCATWgAwIBAgIUJaAADKVakkBwkiYsXP7A0ZPR6qIwCgYIKoZIzj0EAwIw\n"
            + "HDEaMBgGA1UEAwwRY2hhdC5leGFtcGxlLnRlc3QwIBcNMjYxMjE0MTc1MTE4WhgP\n"
            + "MjEyNjExMjAxNzUxMThaMBwxGjAYBgNVBAMMEWNoYXQuZXhhbXBsZS50ZXN0MFkw\n"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5Df1DPTeY3VbiGl5T9igL/1MXbL9f0xl\n"
            + "pGb2x5oykJxNrjAnEi1K7TI/OJxEVxO5sa6Tqsspz3eSwVKNnKuWaaNTMFEwHQYD\n"
            + "VR0OBBYEFBQVAKnPF+bYX4zLD/9O4kgJGOctMB8GA1UdIwQYMBaAFBQVAKnPF+bY\n"
            + "X4zLD/9O4kgJGOctMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIh\n"
            + "AJ5OenVSRGWI0sieOeeuJPInQ9UqBJxqf6hnquk+flxMAiEAvCgs0PDxVHYF7Xvm\n"
            + "nGj3WVcWorsH+l2UBG3tD/AJV7Y=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Set by submitEmail and kept so a test can drive lifecycle steps such as pause and resume on
     * the same activity.
     */
    private ActivityController<SignInActivity> controller;
    private SignInActivity activity;

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> USER);
        // Every test uses this server and the single account USER with password "secret"; the
        // password tests submit either that value or a different one.
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount(USER, "secret");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so a session one test opened is not where
        // the next one starts.
        SignedInUser.signOut();
    }

    private static LifeCycleManager lifeCycle() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
    }

    /**
     * Posts a marker to the work thread's looper and waits for it; a looper runs messages in
     * order, so reaching the marker means everything posted earlier has run. Idling the main
     * looper afterwards applies the UI updates that work posted back. The helper does a single
     * pass, and the test fails if the marker is not reached within 10 seconds.
     */
    private static void drainWorkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(JabberApplication.getWorkThreadLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if discovery did not replace the e-mail screen with the fragment tagged
     * TAG_INPUT_CREDENTIAL; emailDiscoveryAsksForCredentials asserts exactly that.
     */
    private SignInInputFragment credentialsScreen() throws InterruptedException {
        submitEmail();
        return (SignInInputFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_INPUT_CREDENTIAL");
    }

    private void submitEmail() throws InterruptedException {
        // Each call builds a fresh activity, and setup() takes it through create, start and
        // resume, so the e-mail fragment is already attached.
        controller = Robolectric.buildActivity(SignInActivity.class).setup();
        activity = controller.get();
        InputEmailFragment email = (InputEmailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_INPUT_EMAIL");
        assertNotNull(email);
        EditText address = email.requireView().findViewById(R.id.email_addr_edit);
        // The field has to be editable, otherwise setText would stand for input a user could not
        // make.
        assertTrue(address.isEnabled());
        address.setText(USER);
        // The switcher view is what submits the address; discovery then runs on the work thread,
        // which drainWorkThread waits for.
        email.requireView().findViewById(R.id.input_email_switcher).performClick();
        drainWorkThread();
    }

    private void submit(SignInInputFragment fragment, String password) throws InterruptedException {
        View view = fragment.requireView();
        ((EditText) view.findViewById(R.id.email_addr_edit)).setText(USER);
        ((EditText) view.findViewById(R.id.email_password_edit)).setText(password);
        view.findViewById(R.id.signin_view_Switcher).findViewById(R.id.button).performClick();
        drainWorkThread();
    }

    @Test
    public void emailDiscoveryAsksForCredentials() throws Exception {
        assertNotNull(credentialsScreen());
    }

    @Test
    public void passwordSignsInAndOpensHome() throws Exception {
        SignInInputFragment fragment = credentialsScreen();
        // Set before submitting, so that the contact list already counts as loaded when sign-in
        // completes.
        ContactServerSide.setContactListLoaded(true);
        submit(fragment, "secret");

        assertTrue(lifeCycle().isSignedIn());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity2.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means home replaces the sign-in task instead of being stacked
        // on top of it, which is why Back cannot return to sign-in.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsErrorAndClearsPassword() throws Exception {
        SignInInputFragment fragment = credentialsScreen();
        submit(fragment, "wrong");

        assertFalse(lifeCycle().isSignedIn());
        View view = fragment.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.signin_failed_hint_panel).getVisibility());
        assertEquals("Could not sign in to the chat service. Send a problem report",
                ((TextView) view.findViewById(R.id.error_hint_text)).getText().toString());
        // After a rejected attempt the password field must be empty, not hold the wrong value.
        assertEquals("", ((EditText) view.findViewById(R.id.email_password_edit)).getText().toString());
    }

    @Test
    public void singleSignOnSignsInThroughTheBrowser() throws Exception {
        // The server has to offer a single sign-on page and a token for USER before the e-mail is
        // submitted, so that discovery takes the browser path.
        SystemServerSide.setSingleSignOnPage("https://idp.example.test/login");
        SystemServerSide.addSingleSignOnToken(USER, "t0k3n");
        ContactServerSide.setContactListLoaded(true);
        submitEmail();

        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Skips other activities started on the application until a VIEW intent appears. If none
        // was started, getNextStartedActivity returns null and the test fails on getAction.
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals("idp.example.test", browser.getData().getHost());
        // The identity provider sends the browser back to the app's redirect address.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getData().getQueryParameter("redirect_uri")
                + "?username=" + USER + "&token=t0k3n")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes a BROWSABLE VIEW
        // of that address to SSOActivity, as a browser hand-back would be routed.
        ResolveInfo target = activity.getPackageManager().resolveActivity(redirect, 0);
        assertEquals(SSOActivity.class.getName(), target.activityInfo.name);
        // Only create() is driven: the redirect intent is handed over when the activity is
        // created, and the sign-in it starts finishes on the work thread.
        Robolectric.buildActivity(SSOActivity.class, redirect).create();
        drainWorkThread();

        assertTrue(lifeCycle().isSignedIn());
        // Home is started from the original SignInActivity, not from SSOActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backFromTheBrowserUnfinishedShowsTheSingleSignOnForm() throws Exception {
        SystemServerSide.setSingleSignOnPage("https://idp.example.test/login");
        submitEmail();
        // Pausing and resuming stands for the user returning from the browser without finishing
        // there; the activity is then expected to show the single sign-on form rather than stay on
        // the browser step.
        controller.pause().resume();
        drainWorkThread();

        SsoSignFragment form = (SsoSignFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_SSO_INPUT_CREDENTIAL");
        assertEquals(USER, ((TextView) form.requireView().findViewById(R.id.sso_account)).getText().toString());
        assertFalse(lifeCycle().isSignedIn());
    }

    @Test
    public void invalidServerCertificateIsAcceptedFromThePrompt() throws Exception {
        // Sets the host name, a fingerprint string and the certificate that the server presents;
        // the host name is what the prompt must show.
        SystemServerSide.setInvalidCertificate("chat.example.test", "AB:CD:EF", CERTIFICATE, true);
        ContactServerSide.setContactListLoaded(true);
        submit(credentialsScreen(), "secret");
        // Sign-in stays pending while the certificate question is open.
        assertFalse(lifeCycle().isSignedIn());

        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // Skips other started activities until the certificate prompt; as with the browser loop,
        // running out of intents ends the test with a null.
        while (!CertAlertActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            prompt = shadowOf(activity).getNextStartedActivity();
        }
        CertAlertActivity alert = Robolectric.buildActivity(CertAlertActivity.class, prompt).setup().get();
        assertTrue(((TextView) alert.findViewById(R.id.dialog_message)).getText().toString().contains("chat.example.test"));
        // android.R.id.button1 is the positive button of a platform alert, here the one that
        // accepts the certificate.
        alert.findViewById(android.R.id.button1).performClick();
        drainWorkThread();

        // Accepting the certificate lets the held sign-in go on to completion.
        assertTrue(lifeCycle().isSignedIn());
    }
}

package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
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

/** A4 and A5: discovery by e-mail, then signing in with user name and password. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    private static final String USER = "user@example.test";

    private SignInActivity activity;

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> USER);
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.addAccount(USER, "secret");
    }

    @After
    public void tearDown() throws Exception {
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        ContactServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LifeCycleManager lifeCycle() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
    }

    private static void drainWorkThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(JabberApplication.getWorkThreadLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SignInInputFragment credentialsScreen() throws InterruptedException {
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        InputEmailFragment email = (InputEmailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_INPUT_EMAIL");
        assertNotNull(email);
        EditText address = email.requireView().findViewById(R.id.email_addr_edit);
        assertTrue(address.isEnabled());
        address.setText(USER);
        email.requireView().findViewById(R.id.input_email_switcher).performClick();
        drainWorkThread();
        return (SignInInputFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_INPUT_CREDENTIAL");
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
        ContactServerSide.setContactListLoaded(true);
        submit(fragment, "secret");

        assertTrue(lifeCycle().isSignedIn());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity2.class.getName(), next.getComponent().getClassName());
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
        assertEquals("", ((EditText) view.findViewById(R.id.email_password_edit)).getText().toString());
    }
}

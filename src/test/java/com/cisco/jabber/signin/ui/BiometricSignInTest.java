/*
 * Robolectric tests for biometric sign-in. setUp signs in through SignedInUser;
 * biometricCheckAfterSignOut turns the privacy switch on after one check, signs out and opens the
 * sign-in screen, which must ask for the biometric check. Each test answers that check: success
 * signs in and opens home, while cancelling falls back to the credential form with the same
 * account. tearDown switches biometrics off and signs out.
 */
package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.biometric.BiometricAuthActivity;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.setting.SettingChildActivity;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SignedInUser;
import com.cisco.jabber.widget.SwitchCompatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** A7 and O1: with biometric sign-in on, a returning user confirms with biometrics before signing in. */
@RunWith(RobolectricTestRunner.class)
public class BiometricSignInTest {
    private LifeCycleManager lifeCycle;
    /**
     * Set only by biometricCheckAfterSignOut, so assertHomeOpens must run after it.
     */
    private SignInActivity signIn;

    @Before
    public void setUp() {
        SignedInUser.signIn();
        lifeCycle = JcfServiceManager.getInstance().getLifeCycleManager();
        ContactServerSide.setContactListLoaded(true);
    }

    @After
    public void tearDown() {
        // BiometricDelegate is reached through getInstance, so the flag is cleared here to keep
        // the next test from starting with biometrics on.
        BiometricDelegate.getInstance().setBiometricEnabled(false);
        SignedInUser.signOut();
    }

    /** Biometric sign-in turned on in the privacy settings, signed out, the launcher's sign-in screen asking for the check. */
    private Intent biometricCheckAfterSignOut() {
        ShadowBiometricManager biometrics =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The shadow reports that biometrics can authenticate, so the switch asks for a check.
        biometrics.setCanAuthenticate(true);
        // The privacy settings switch turns biometric sign-in on after one check.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.privacy_settings);
        Activity privacy = Robolectric.buildActivity(SettingChildActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        SignedInUser.waitFor(() -> privacy.findViewById(R.id.settings_fingerprint_switch) != null);
        privacy.findViewById(R.id.settings_fingerprint_switch).performClick();
        Intent enrol = shadowOf(privacy).getNextStartedActivity();
        assertEquals(BiometricAuthActivity.class.getName(), enrol.getComponent().getClassName());
        // Answering the check with RESULT_OK is what leaves the switch checked, asserted next.
        shadowOf(privacy).receiveResult(enrol, Activity.RESULT_OK, null);
        assertTrue(((SwitchCompatView) privacy.findViewById(R.id.settings_fingerprint_switch)).isChecked());

        JcfServiceManager.getInstance().getSystemServiceManager().signOut();
        shadowOf(Looper.getMainLooper()).idle();

        // Built after the sign-out and idle, so it starts while signed out with biometrics on.
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lifeCycle.isSignedIn());
        // Still signed out here: the check is requested before any sign-in happens.
        Intent check = shadowOf(signIn).getNextStartedActivity();
        assertEquals(BiometricAuthActivity.class.getName(), check.getComponent().getClassName());
        return check;
    }

    private void assertHomeOpens() {
        // peek leaves the start queued so getNextStartedActivity below can read it.
        SignedInUser.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertTrue(lifeCycle.isSignedIn());
        assertEquals(HomeActivity2.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserConfirmsWithBiometrics() {
        Intent check = biometricCheckAfterSignOut();
        shadowOf(signIn).receiveResult(check, Activity.RESULT_OK, null);
        assertHomeOpens();
    }

    @Test
    public void cancelledCheckSignsInWithTypedPassword() {
        Intent check = biometricCheckAfterSignOut();
        shadowOf(signIn).receiveResult(check, Activity.RESULT_CANCELED, null);
        // After the cancel the credential fragment appears under the tag "TAG_INPUT_CREDENTIAL",
        // and the user is still signed out.
        SignedInUser.waitFor(() -> signIn.getSupportFragmentManager().findFragmentByTag("TAG_INPUT_CREDENTIAL") != null);
        assertFalse(lifeCycle.isSignedIn());
        View view = signIn.getSupportFragmentManager().findFragmentByTag("TAG_INPUT_CREDENTIAL").requireView();
        ((EditText) view.findViewById(R.id.email_addr_edit)).setText("alice");
        ((EditText) view.findViewById(R.id.email_password_edit)).setText("secret");
        // The sign-in button sits inside signin_view_Switcher, so it is looked up there rather
        // than from the whole view.
        view.findViewById(R.id.signin_view_Switcher).findViewById(R.id.button).performClick();
        assertHomeOpens();
    }
}

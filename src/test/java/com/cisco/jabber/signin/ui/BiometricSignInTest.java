package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.cisco.im.intune.R;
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

    @Before
    public void setUp() {
        SignedInUser.signIn();
        ContactServerSide.setContactListLoaded(true);
    }

    @After
    public void tearDown() {
        BiometricDelegate.getInstance().setBiometricEnabled(false);
        SignedInUser.signOut();
    }

    @Test
    public void returningUserConfirmsWithBiometrics() {
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getLifeCycleManager();
        ShadowBiometricManager biometrics =
                Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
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
        shadowOf(privacy).receiveResult(enrol, Activity.RESULT_OK, null);
        assertTrue(((SwitchCompatView) privacy.findViewById(R.id.settings_fingerprint_switch)).isChecked());

        JcfServiceManager.getInstance().getSystemServiceManager().signOut();
        shadowOf(Looper.getMainLooper()).idle();

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lifeCycle.isSignedIn());
        Intent check = shadowOf(signIn).getNextStartedActivity();
        assertEquals(BiometricAuthActivity.class.getName(), check.getComponent().getClassName());

        shadowOf(signIn).receiveResult(check, Activity.RESULT_OK, null);
        SignedInUser.waitFor(lifeCycle::isSignedIn);
        assertTrue(lifeCycle.isSignedIn());
    }
}

/*
 * Drives ResetJabberHelper's prompted reset from a SignInActivity host after a full sign-in.
 * Confirming the reset dialog signs out, clears the stored username and starts SignInActivity
 * again while the host finishes. When a certificate alias is configured, the reset asks through
 * SecureManagerActivity whether to keep it, and keeping it leaves the certificate bytes in native
 * key storage while the account is gone. tearDown resets both server sides and drains the main
 * looper so work queued by the reset does not run into the next test.
 */
package com.cisco.jabber.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.JabberLauncherTest;
import com.cisco.jabber.app.SecureManagerActivity;
import com.cisco.jabber.jcf.NativePrivateKeyManagement;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A10: resetting erases the account and starts over at the e-mail screen; a kept certificate stays. */
@RunWith(RobolectricTestRunner.class)
public class ResetJabberHelperTest {

    @Before
    public void setUp() throws Exception {
        // The MAM user and the signed-in account use the same address.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        JabberLauncherTest.signIn("user@example.test", "secret");
    }

    @After
    public void tearDown() {
        SystemServerSide.reset();
        ContactServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedResetErasesAccountAndAsksForEmail() {
        SystemServiceManager system = JcfServiceManager.getInstance().getSystemServiceManager();
        // Before the reset, the credentials stored under service key 1000L carry the signed-in
        // username.
        assertEquals("user@example.test", SFHelper.getSystemService().GetCredentialsForService(1000L).getUsername());
        SignInActivity host = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears intents recorded while the host started, so the next started activity read below
        // is the one the reset launches.
        shadowOf(host).clearNextStartedActivities();

        // Shows a confirmation dialog; nothing is erased until its positive button is pressed.
        new ResetJabberHelper(host).resetJabberWithPrompt(R.string.reset_jabber_4_btn, true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the reset's posted steps run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(system.getLifeCycleManager().isSignedOut());
        // After the reset the username reads back as an empty string rather than the old address.
        assertEquals("", SFHelper.getSystemService().GetCredentialsForService(1000L).getUsername());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void keepingTheCertificateErasesTheAccountOnly() {
        byte[] certificate = "phone certificate".getBytes(StandardCharsets.US_ASCII);
        SystemServerSide.installCertificate("phone-cert", certificate);
        // With this alias set, the confirmed reset starts SecureManagerActivity to ask about the
        // certificate.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setCertAlias("phone-cert");
        SignInActivity host = Robolectric.buildActivity(SignInActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(host).clearNextStartedActivities();

        new ResetJabberHelper(host).resetJabberWithPrompt(R.string.reset_jabber_4_btn, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent question = shadowOf(host).getNextStartedActivity();
        assertEquals(SecureManagerActivity.class.getName(), question.getComponent().getClassName());
        SecureManagerActivity keep = Robolectric.buildActivity(SecureManagerActivity.class, question).setup().get();
        // button1 is the keep choice on the certificate question.
        keep.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", SFHelper.getSystemService().GetCredentialsForService(1000L).getUsername());
        // The certificate read back from native key storage must equal the installed bytes, byte
        // for byte.
        assertArrayEquals(certificate, NativePrivateKeyManagement.retrieveCert("phone-cert"));
        // hasSavedAccount false shows the account itself was erased even though the certificate
        // stayed.
        assertFalse(JcfServiceManager.getInstance().getSystemServiceManager().hasSavedAccount());
    }
}

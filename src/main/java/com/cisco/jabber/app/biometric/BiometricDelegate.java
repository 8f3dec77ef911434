/*
 * Keeps the user's choice as one flag in private preferences and mirrors every change into the
 * framework's local authentication state, so setBiometricEnabled writes the two together. The
 * admin config is read on demand and only ever turns the choice off. Checks run in
 * BiometricAuthActivity, started by an intent whose PAGE_TYPE extra tells settings from sign-in.
 */
package com.cisco.jabber.app.biometric;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.LocalAuthenticationState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import app.biometric.BiometricHelper;

/**
 * Signing in with a biometric check. The user turns it on in the privacy settings (after one
 * successful check) unless the admin disabled it through the LocalAuthenticationWithBiometrics
 * config; the choice is kept on the device and handed to the framework as its local
 * authentication state, which makes the sign-in ask for the check.
 */
public final class BiometricDelegate {
    private static final String CONFIG_KEY = "LocalAuthenticationWithBiometrics";
    /**
     * Only this exact value withdraws the user's choice; the empty default and any other value
     * leave it.
     */
    private static final String ADMIN_DISABLED = "AdminDisabled";
    /**
     * The flag is read from this file on every call, never cached.
     */
    private static final String PREFS_NAME = "biometric";
    private static final String PREF_ENABLED = "biometric_enabled";

    /** Which page asks for the check; travels as the int extra "PAGE_TYPE". */
    public enum PAGE_TYPE {
        SETTINGS(1),
        SIGN_IN(2);

        private final int value;

        PAGE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown values count as SETTINGS. */
        public static PAGE_TYPE fromValue(int value) {
            for (PAGE_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return SETTINGS;
        }
    }

    private static BiometricDelegate instance;

    private BiometricDelegate() {
    }

    /**
     * Created on first use under the class lock; the instance itself holds no state.
     */
    public static synchronized BiometricDelegate getInstance() {
        if (instance == null) {
            instance = new BiometricDelegate();
        }
        return instance;
    }

    /**
     * Reads the state that setBiometricEnabled writes, straight from the framework.
     */
    public static LocalAuthenticationState getLocalAuthenticationState() {
        return SFHelper.getSystemService().getLocalAuthenticationState();
    }

    private static SharedPreferences prefs() {
        return JabberApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The admin's setting for biometric sign-in, "" when none is configured. */
    public String getAdminState() {
        return JcfServiceManager.getInstance().getConfigManager().getConfig(CONFIG_KEY, "");
    }

    /** Whether the device has biometric hardware that can be used (enrolled or not). */
    public boolean isAvailable() {
        return BiometricHelper.isBiometricSupported();
    }

    /** Whether a biometric check can run now: hardware present and a biometric enrolled. */
    public boolean canAuthenticate() {
        return BiometricHelper.isBiometricAvailable();
    }

    public boolean isBiometricEnabled() {
        // Defaults to false, so the choice is off until setBiometricEnabled(true) is called.
        return prefs().getBoolean(PREF_ENABLED, false);
    }

    public void setBiometricEnabled(boolean enabled) {
        Logger.info(Logger.LoggerModule.JABBER, this, "setBiometricEnabled", "enabled=%s", enabled);
        // apply writes to disk later but updates the in-memory value at once, so
        // isBiometricEnabled sees it immediately; the framework state is then set on every call,
        // even when unchanged.
        prefs().edit().putBoolean(PREF_ENABLED, enabled).apply();
        SFHelper.getSystemService().setLocalAuthenticationState(
                enabled ? LocalAuthenticationState.ON : LocalAuthenticationState.OFF);
    }

    /** When the admin disables biometric sign-in, a user choice to use it is withdrawn. */
    public void onBiometricConfigChanged() {
        // Example: an admin value of AdminDisabled with the flag true turns the flag false and the
        // framework state OFF; with the flag already false, nothing is written.
        if (ADMIN_DISABLED.equals(getAdminState()) && isBiometricEnabled()) {
            setBiometricEnabled(false);
        }
    }

    public Intent createAuthenticationIntent(Context context) {
        return createIntent(context, PAGE_TYPE.SIGN_IN);
    }

    /**
     * Turning the setting on: with nothing enrolled the system enrollment opens; otherwise one
     * check runs through the launcher, whose result the caller handles.
     */
    public void startEnrollment(Fragment fragment, Consumer<Intent> launcher) {
        // Without an enrolled biometric only the system enrollment opens and the launcher is not
        // called, so the caller gets no result from this attempt.
        if (!canAuthenticate()) {
            // requireContext throws if the fragment is not attached.
            BiometricHelper.openBiometricEnrollment(fragment.requireContext());
            return;
        }
        launcher.accept(createIntent(fragment.requireContext(), PAGE_TYPE.SETTINGS));
    }

    /** Tells the user the check cannot run; the listener gets the button tap. */
    public void showUnavailableDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Not cancelable, so only the button closes it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.biometric_unavailable_title)
                .setMessage(R.string.biometric_unavailable_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private static Intent createIntent(Context context, PAGE_TYPE type) {
        Intent intent = new Intent(context, BiometricAuthActivity.class);
        // The page type travels as its int value, which fromValue maps back.
        intent.putExtra("PAGE_TYPE", type.getValue());
        return intent;
    }
}

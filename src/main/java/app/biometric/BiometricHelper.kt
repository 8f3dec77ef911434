package app.biometric

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.biometric.BiometricManager
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.utils.IntentUtils

/**
 * Helper for biometric availability checks and enrollment.
 */
object BiometricHelper {

    /**
     * Checks if biometric authentication is available and usable on this device.
     */
    @JvmStatic
    val isBiometricAvailable: Boolean
        get() {
            val biometricManager = BiometricManager.from(JabberApplication.application)
            // Any status other than success, including no enrolled biometrics, counts as
            // unavailable.
            return biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS
        }

    /**
     * True unless the device has no biometric hardware or it is unavailable.
     */
    @JvmStatic
    val isBiometricSupported: Boolean
        get() {
            val biometricManager = BiometricManager.from(JabberApplication.application)
            val authResult = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            // Other errors, such as nothing enrolled or a required security update, still count as
            // supported, so enrollment can be offered.
            return authResult != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE &&
                    authResult != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
        }

    /**
     * Opens the system biometric enrollment settings.
     */
    @JvmStatic
    fun openBiometricEnrollment(context: Context) {
        val intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
            // CLEAR_TASK only takes effect together with NEW_TASK. NEW_TASK also allows starting
            // from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        IntentUtils.startActivitySafely(context, intent)
    }
}

/*
 * Shows a system biometric prompt tied to a keystore-backed cipher and reports the outcome to the
 * launching activity as its result. onMAMCreate reads the page type from the intent, and that type
 * decides whether the cipher is built in fail-fast mode. showBiometricPrompt then asks
 * BiometricCryptoManager for a CryptoObject. If none can be made, the activity finishes at once
 * with RESULT_CANCELED and an AUTH_KEY_FAILURE extra. Otherwise the prompt callbacks run on the
 * main thread and return RESULT_OK only after the authenticated cipher encrypts the fixed
 * challenge data.
 */
package com.cisco.jabber.app.biometric

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricPrompt
import app.startup.TapjackProtectedActivity
import com.cisco.im.intune.R
import com.cisco.jabber.utils.Logger
import java.util.concurrent.Executor

class BiometricAuthActivity : TapjackProtectedActivity() {

    private var signIn = false

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        // A missing intent or a missing extra both fall back to value 1 before fromValue maps it.
        val type: BiometricDelegate.PAGE_TYPE =
            BiometricDelegate.PAGE_TYPE.fromValue(intent?.getIntExtra("PAGE_TYPE", 1) ?: 1)
        if (type == BiometricDelegate.PAGE_TYPE.SIGN_IN) {
            // Sign-in pages pass true as fastFail, so an invalidated key is not deleted on the
            // first attempt.
            signIn = true
        }
        showBiometricPrompt()
    }

    private fun showBiometricPrompt() {
        // Callbacks are posted to the main looper so that setResult and finish run on the UI
        // thread.
        val executor: Executor = Executor { runnable: Runnable ->
            postToMainThread(runnable)
        }
        val promptInfo: BiometricPrompt.PromptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(resources.getString(R.string.biometric_confirm_to_continue))
                .setDescription(resources.getString(R.string.biometric_touch_sensor_hint))
                .setSubtitle("")
                .setNegativeButtonText(resources.getString(R.string.cancel)).build()
        val prompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val crypto: BiometricPrompt.CryptoObject? = result.cryptoObject
                // Success counts only if a cipher came back; a null crypto object or a null cipher
                // falls through to the canceled result below.
                if (crypto != null) {
                    val cipher = crypto.cipher
                    if (cipher != null) {
                        try {
                            // Encrypting the challenge only works with a key unlocked by this
                            // authentication; if doFinal throws, the warning is logged and the
                            // canceled path runs.
                            cipher.doFinal(BiometricCryptoManager.getChallengeData())
                            setResult(Activity.RESULT_OK)
                            finish()
                            return
                        } catch (e: Exception) {
                            Logger.warn(Logger.LoggerModule.JABBER, cipher, "onAuthenticationSucceeded", "failed exception:" + e.message)
                        }
                    }
                }
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            // Both a tap on the negative button and system errors end here, with a canceled result
            // and no extra, unlike the key failure below.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
        val cryptoObjectHelper = BiometricCryptoManager()
        val cryptoObject: BiometricPrompt.CryptoObject? = cryptoObjectHelper.createCryptoObject(signIn)
        if (cryptoObject != null) {
            prompt.authenticate(promptInfo, cryptoObject)
        } else {
            val intent = Intent()
            // Lets the caller tell a key setup failure apart from a user cancellation.
            intent.putExtra("AUTH_KEY_FAILURE", true)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }

    companion object {
        private fun postToMainThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }
}

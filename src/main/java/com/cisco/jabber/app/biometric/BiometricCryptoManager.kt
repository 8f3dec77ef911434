/*
 * Builds an AES/CBC/PKCS7 cipher, set up for encryption with a key held in the Android keystore,
 * and wraps it as a BiometricPrompt CryptoObject. The keystore is loaded in init.
 * createCryptoObject stores the fastFail flag and calls createCipher, which fetches the key or
 * generates one that requires user authentication. If the key has been permanently invalidated,
 * createCipher may delete it and tries once more. It returns null when the retry also fails or
 * when any other exception occurs.
 */
package com.cisco.jabber.app.biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import com.cisco.jabber.utils.Logger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

class BiometricCryptoManager {
    private val keyStore: KeyStore
    /**
     * Set by each createCryptoObject call and read by createCipher's invalidation handler.
     */
    private var fastFail = false
    fun createCryptoObject(fastFail: Boolean): BiometricPrompt.CryptoObject? {
        this.fastFail = fastFail
        // Passing true allows exactly one retry after the key is invalidated.
        val cipher = createCipher(true)
        return cipher?.let { BiometricPrompt.CryptoObject(it) }
    }

    private fun createCipher(shouldRetry: Boolean): Cipher? {
        val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        try {
            val key = getOrCreateKey()
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            Logger.error(Logger.LoggerModule.JABBER, this, "createCipher", " exception:" + e.message + " is fast fail: " + fastFail)
            // Drop the invalidated key unless failing fast
            if (!fastFail) {
                // Deleting the key lets getOrCreateKey generate a fresh one on the retry; with
                // fastFail the old key stays, so the retry meets the same key.
                keyStore.deleteEntry(KEY_NAME)
            }
            return if (shouldRetry) {
                createCipher(false)
            } else {
                Logger.error(Logger.LoggerModule.JABBER, this, "createCipher", " message:" + e.message)
                // On the second failure the key is removed whatever fastFail is, so the next
                // createCryptoObject call starts with a new key.
                keyStore.deleteEntry(KEY_NAME)
                null
            }
        } catch (e: Exception) {
            Logger.error(Logger.LoggerModule.JABBER, this, "createCipher", " general throw message:" + e.message)
            return null
        }
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generateKey() {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val keyGenParameterSpec = KeyGenParameterSpec.Builder(KEY_NAME,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setUserAuthenticationRequired(true).build()
        keyGenerator.init(keyGenParameterSpec)
        keyGenerator.generateKey()
    }

    @Throws(
        InvalidAlgorithmParameterException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class, UnrecoverableKeyException::class
    )
    private fun getOrCreateKey(): Key {
        // A key is generated only when no entry exists under KEY_NAME, so the same key is reused
        // across calls until it is deleted.
        if (!keyStore.isKeyEntry(KEY_NAME)) {
            generateKey()
        }
        // AndroidKeyStore entries take no password, hence null.
        return keyStore.getKey(KEY_NAME, null)
    }

    companion object {
        private const val KEY_NAME = "com.cisco.im.fingerprint_authentication_key"
        private val challengeData = byteArrayOf(2, 0, 2, 0, 9, 2, 1, 14, 0)
        /**
         * Returns the shared array itself, not a copy.
         */
        fun getChallengeData(): ByteArray {
            return challengeData
        }
    }

    init {
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        // load(null) must run before any lookup; AndroidKeyStore needs no input stream.
        keyStore.load(null)
    }
}

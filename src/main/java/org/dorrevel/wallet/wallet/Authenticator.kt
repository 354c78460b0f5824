package org.dorrevel.wallet.wallet

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs a key-bound [Cipher] through the biometric/credential prompt and returns
 * the cipher that may be used afterwards.
 */
object Authenticator {

    /**
     * @param makeCipher builds a cipher in the right mode (encrypt/decrypt). For
     *                   per-use modes it is called before the prompt and bound to it;
     *                   for the timed mode it is called after the prompt.
     * @return the cipher after successful authentication, or a fresh cipher after
     *         the prompt in the timed credential mode.
     */
    suspend fun unlock(
        activity: FragmentActivity,
        mode: AuthMode,
        title: String,
        subtitle: String,
        makeCipher: () -> Cipher
    ): Cipher {
        if (mode == AuthMode.TIMED_CREDENTIAL) {
            // The grace window is open: the key works without per-use auth.
            prompt(activity, mode, title, subtitle, cipher = null)
            // Built only after the prompt succeeds, so the key is used inside the validity window
            // that the prompt opened.
            return makeCipher()
        }
        // The cipher is built before the prompt so this exact instance is bound to the
        // authentication. The non-null assertion relies on the success result carrying back the
        // CryptoObject passed in.
        return prompt(activity, mode, title, subtitle, makeCipher())!!
    }

    private suspend fun prompt(
        activity: FragmentActivity,
        mode: AuthMode,
        title: String,
        subtitle: String,
        cipher: Cipher?
    ): Cipher? = suspendCancellableCoroutine { continuation ->
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden. A rejected biometric keeps the prompt open
            // and this coroutine suspended.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Prevents a second resume, for example a callback arriving after the coroutine
                // was cancelled.
                if (continuation.isActive) {
                    continuation.resume(result.cryptoObject?.cipher)
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Covers user cancel, lockout and any system-level failure alike.
                if (continuation.isActive) {
                    continuation.resumeWithException(AuthCancelledException(errString.toString()))
                }
            }
        }

        val prompt = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(activity), callback
        )
        val authenticators = KeyVault.authenticatorsFor(mode)
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(authenticators)
            .apply {
                // A negative button is mandatory unless device credentials are
                // part of the allowed set.
                if (authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL == 0) {
                    // This also covers the reverse case: the builder throws if a negative button
                    // is set together with DEVICE_CREDENTIAL.
                    setNegativeButtonText("Cancel")
                }
            }
            .setConfirmationRequired(true)
            .build()

        if (cipher != null) {
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } else {
            prompt.authenticate(info)
        }
        // Cancelling the coroutine dismisses the prompt, so it does not stay on screen with
        // nothing waiting for it.
        continuation.invokeOnCancellation { prompt.cancelAuthentication() }
    }
}

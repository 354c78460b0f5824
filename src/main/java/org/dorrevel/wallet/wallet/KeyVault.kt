package org.dorrevel.wallet.wallet

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import androidx.biometric.BiometricManager
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the wallet secret encrypted under an Android Keystore key and records
 * the key's auth mode and StrongBox backing.
 *
 * Secrets live only as caller-owned [ByteArray] buffers — never in a String, never
 * in a field of this object.
 */
class KeyVault(private val context: Context) {

    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    private val secretFile = File(context.noBackupFilesDir, "wallet.enc")
    private val prefs = context.getSharedPreferences("wallet_meta", Context.MODE_PRIVATE)

    /**
     * All three must hold. A missing file, key or address each makes this false.
     */
    val hasWallet: Boolean
        get() = secretFile.exists() && keyStore.containsAlias(ALIAS) && address != null

    val address: String?
        get() = prefs.getString(KEY_ADDRESS, null)

    val authMode: AuthMode
        get() = prefs.getString(KEY_MODE, null)?.let { AuthMode.valueOf(it) } ?: chooseAuthMode()

    val isStrongBox: Boolean
        get() = prefs.getBoolean(KEY_STRONGBOX, false)

    val isDeviceSecure: Boolean
        get() = context.getSystemService(KeyguardManager::class.java).isDeviceSecure

    /** Picks the strongest auth mode this device can enforce. */
    fun chooseAuthMode(): AuthMode =
        when {
            // On R and later, device credential is accepted as well, so biometric enrollment is
            // not checked.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL
            BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) == BiometricManager.BIOMETRIC_SUCCESS ->
                AuthMode.PER_USE_BIOMETRIC
            else -> AuthMode.TIMED_CREDENTIAL
        }

    /**
     * Generates a fresh encryption key (StrongBox when available, falling back
     * otherwise) and returns a cipher in encrypt mode for the caller to authenticate.
     */
    fun newEncryptCipher(mode: AuthMode): Cipher {
        // Any previous key is removed first. After this the existing wallet.enc can no longer be
        // decrypted.
        keyStore.deleteEntry(ALIAS)
        val wantStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        val key = try {
            generateKey(mode, wantStrongBox)
        } catch (e: Exception) {
            // StrongBoxUnavailableException may also arrive as the cause of another
            // exception; either way fall back to a key outside StrongBox.
            if (wantStrongBox &&
                (e is StrongBoxUnavailableException ||
                    e.cause is StrongBoxUnavailableException)
            ) {
                generateKey(mode, strongBox = false)
            } else {
                throw e
            }
        }
        // The mode is persisted so authMode reports how the key was actually built, not what
        // chooseAuthMode would pick later.
        prefs.edit().putString(KEY_MODE, mode.name).apply()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    @Suppress("WrongConstant")
    private fun generateKey(mode: AuthMode, strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .apply {
                when (mode) {
                    AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL -> if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ) {
                        // A timeout of 0 requires fresh authentication for every use.
                        setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG or
                                KeyProperties.AUTH_DEVICE_CREDENTIAL
                        )
                        setInvalidatedByBiometricEnrollment(false)
                    }
                    AuthMode.PER_USE_BIOMETRIC ->
                        setUserAuthenticationValidityDurationSeconds(-1)
                    AuthMode.TIMED_CREDENTIAL ->
                        setUserAuthenticationValidityDurationSeconds(TIMED_WINDOW_SECONDS)
                }
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE
        )
        generator.init(spec)
        val key = generator.generateKey()
        // Records the flag of the attempt that succeeded. After a fallback, the second call
        // overwrites it with false.
        prefs.edit().putBoolean(KEY_STRONGBOX, strongBox).apply()
        return key
    }

    /** Returns a cipher in decrypt mode, ready for the caller to authenticate. */
    fun decryptCipher(): Cipher {
        // The IV must be known at init time, before authentication, so the file is read here and
        // again in decrypt.
        val iv = readSecretFile().first
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = keyStore.getKey(ALIAS, null) as SecretKey
        // 128-bit tag. This must match the tag length the encrypt cipher used, which is the GCM
        // default.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher
    }

    /**
     * Encrypts [secret] with an authenticated cipher and persists the result. The
     * caller should wipe its buffer after this returns; [store] keeps only the
     * encrypted blob, never a reference to the secret.
     */
    fun store(authenticatedCipher: Cipher, secret: ByteArray, address: String) {
        val ciphertext = authenticatedCipher.doFinal(secret)
        // The IV is taken from the encrypting cipher and stored next to the ciphertext, because
        // decryption needs it.
        val iv = authenticatedCipher.iv
        // Writing to a temporary file and then renaming leaves any existing wallet.enc intact if
        // the write fails partway.
        val tmp = File(secretFile.parentFile, "${secretFile.name}.tmp")
        tmp.writeText(
            Base64.encodeToString(iv, Base64.NO_WRAP) + "\n" +
                Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        )
        if (!tmp.renameTo(secretFile)) {
            throw IllegalStateException("Could not save wallet")
        }
        // The address is saved only after the file is in place. hasWallet needs it, so an
        // interrupted store never reports a wallet.
        prefs.edit().putString(KEY_ADDRESS, address).apply()
    }

    /**
     * Decrypts the stored blob. The returned buffer belongs to the caller, who
     * must wipe it after use. GCM authentication failure (wrong key, tampering)
     * throws AEADBadTagException before anything is returned.
     */
    fun decrypt(authenticatedCipher: Cipher): ByteArray =
        authenticatedCipher.doFinal(readSecretFile().second)

    private fun readSecretFile(): Pair<ByteArray, ByteArray> {
        val lines = secretFile.readLines()
        return Base64.decode(lines[0], Base64.NO_WRAP) to
            Base64.decode(lines[1], Base64.NO_WRAP)
    }

    /** Removes every trace of the wallet. */
    fun wipe() {
        if (secretFile.exists()) {
            // Overwrite before delete; best-effort on flash storage.
            secretFile.writeBytes(ByteArray(secretFile.length().toInt()))
            secretFile.delete()
        }
        if (keyStore.containsAlias(ALIAS)) {
            keyStore.deleteEntry(ALIAS)
        }
        // Clears address, mode and StrongBox flag, so authMode falls back to chooseAuthMode.
        prefs.edit().clear().apply()
    }

    companion object {
        /**
         * Seconds the key stays usable after authentication in TIMED_CREDENTIAL mode.
         */
        const val TIMED_WINDOW_SECONDS = 5

        fun authenticatorsFor(mode: AuthMode): Int = when (mode) {
            AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL ->
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            AuthMode.PER_USE_BIOMETRIC ->
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            // Its prompt is shown without a CryptoObject. A weak biometric gives the key no auth
            // token, so from R on the set leaves it out; P and Q take the device credential only
            // beside BIOMETRIC_WEAK.
            AuthMode.TIMED_CREDENTIAL ->
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                    } else 0
        }

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val ALIAS = "pdfwallet.master.v1"
        private const val TRANSFORMATION =
            "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
        private const val KEY_ADDRESS = "address"
        private const val KEY_MODE = "auth_mode"
        private const val KEY_STRONGBOX = "strongbox"
    }
}

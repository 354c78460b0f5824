// Stand-in for the phone's owner and lock screen: the screen lock (Robolectric's KeyguardManager
// and BiometricManager shadows) and the user's answer to the biometric / device-credential prompt.
// [Prompt] takes the framework prompt's place and keeps what the app asked for; [answer] gives back
// the CryptoObject the app passed in, as a phone does, or cancels. [Connectivity] does the phone's
// part for a default-network callback, which Robolectric leaves out.
package stubs

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.CancellationSignal
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowKeyguardManager

/**
 * The CancellationSignal passed to authenticate is never watched, so cancelling it leaves the
 * prompt waiting for answer, where the framework would dismiss it. A success always reports
 * AUTHENTICATION_RESULT_TYPE_BIOMETRIC, where the framework reports the device-credential type
 * when the screen lock was used.
 */
object Phone {
    private class Asked(val crypto: BiometricPrompt.CryptoObject?, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    private var asked: Asked? = null

    /** True while a prompt waits for the user. */
    val prompting: Boolean get() = asked != null

    /** Sets or removes the screen lock (and with it, enrolled biometrics). */
    fun screenLock(on: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowKeyguardManager>(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(on)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)
    }

    /** The user authenticates ([ok]) or cancels the prompt that is showing. */
    fun answer(ok: Boolean) {
        val a = asked ?: throw IllegalStateException("no prompt is showing")
        asked = null
        a.executor.execute {
            if (ok) a.callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(a.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            else a.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication cancelled")
        }
    }

    @Implements(BiometricPrompt::class)
    class Prompt {
        @Implementation
        protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            asked = Asked(crypto, executor, callback)
        }

        @Implementation
        protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            asked = Asked(null, executor, callback)
        }
    }

    private val connectivityThread = Executors.newSingleThreadExecutor { Thread(it, "ConnectivityThread").apply { isDaemon = true } }

    /**
     * Right after a default-network callback registers, a phone tells it of the connected network:
     * available, its capabilities (validated internet, not VCN-managed) and not blocked.
     */
    @Implements(ConnectivityManager::class)
    class Connectivity : ShadowConnectivityManager() {
        @Implementation
        override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
            super.registerDefaultNetworkCallback(callback, handler)
            val network = activeNetwork ?: return
            val caps = NetworkCapabilities.Builder(getNetworkCapabilities(network))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .build()
            val tell = Runnable {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, caps)
                callback.onBlockedStatusChanged(network, false)
            }
            // Without a handler, a phone calls back on its own connectivity thread.
            if (handler != null) handler.post(tell) else connectivityThread.execute(tell)
        }
    }
}

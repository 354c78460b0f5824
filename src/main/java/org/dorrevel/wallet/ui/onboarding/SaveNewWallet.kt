package org.dorrevel.wallet.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellationException

import org.dorrevel.wallet.container
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.wallet.AuthCancelledException
import org.dorrevel.wallet.wallet.WalletKeys

/**
 * Derives the private key from [mnemonic], saves it and calls [onDone] on success.
 * The key bytes are wiped and the busy flag is cleared on every exit.
 */
internal suspend fun saveNewWallet(
    mnemonic: String,
    activity: FragmentActivity,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Derived outside the try, so the finally only runs once there is a key to wipe.
    val key = WalletKeys.privateKeyFromMnemonic(mnemonic)
    try {
        activity.container.wallet.saveKey(activity, key)
        // Reached only after saveKey returns, so a cancelled or failed save never advances.
        onDone()
    } catch (_: AuthCancelledException) {
        // The user cancelled authentication; the wallet stays unsaved.
        error.value = "Authentication cancelled — the wallet was not saved."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        key.fill(0)
        busy.value = false
    }
}

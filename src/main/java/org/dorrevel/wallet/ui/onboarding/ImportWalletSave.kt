package org.dorrevel.wallet.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellationException

import org.dorrevel.wallet.container
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.wallet.AuthCancelledException

/**
 * Saves the imported [key], clears the typed input and calls [onDone] on success.
 * The key bytes are wiped and the busy flag is cleared on every exit.
 */
internal suspend fun importWalletSave(
    activity: FragmentActivity,
    key: ByteArray,
    onDone: () -> Unit,
    input: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        activity.container.wallet.saveKey(activity, key)
        // Cleared only after a successful save, so a failed or cancelled attempt keeps the typed
        // text for a retry.
        input.value = ""
        onDone()
    } catch (_: AuthCancelledException) {
        error.value = "Authentication cancelled — the wallet was not saved."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        // The caller's array is zeroed here, so it must not be reused after this call returns.
        key.fill(0)
        busy.value = false
    }
}

/*
 * Reloads the account's balances and allowance through reloadBalances, then clears the pending
 * approval state.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import java.math.BigInteger
import org.dorrevel.wallet.AppContainer

// Re-reads balances and allowance, then clears the pending approval.
internal suspend fun approveAndReload(
    container: AppContainer,
    me: String,
    router: String,
    balances: MutableState<Pair<BigInteger, BigInteger>?>,
    allowance: MutableState<BigInteger?>,
    error: MutableState<String?>,
    pendingApprove: MutableState<String?>,
) {
    reloadBalances(container, me, router, balances, allowance, error)
    // Runs only after reloadBalances returns, so if that call throws, the pending value stays set.
    pendingApprove.value = null
}

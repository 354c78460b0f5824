/*
 * Grants the swap router an ERC-20 allowance of exactly the quote's input amount, signs and sends
 * that call through the wallet, and reports back through Compose state: the send result goes in
 * pendingApprove, any failure text in error, and busy is always cleared.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import java.math.BigInteger

import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.config.TokenConfig
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.wallet.AuthCancelledException

internal suspend fun approveToken(
    c: AppContainer,
    me: String,
    token: TokenConfig,
    router: String,
    q: Quote,
    activity: FragmentActivity,
    pendingApprove: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val tx = c.chain.prepare(me, token.contractAddress, BigInteger.ZERO, Erc20.approve(router, q.amountIn))
        pendingApprove.value = c.wallet.signAndSend(activity, tx, { h ->
            TxRecord(h, System.currentTimeMillis(), "approve", "Approved ${token.symbol} for swap", TxStatus.PENDING, me, router)
        }, "Approve ${token.symbol} for PancakeSwap")
    } catch (_: AuthCancelledException) {
        // Caught before the general Exception, so a cancelled authentication shows a short note
        // rather than an error message.
        error.value = "Cancelled."
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}

/*
 * Builds the PancakeSwap transaction for a quoted buy or sell and puts it in review only if the
 * BNB balance covers it. Failures go to error, and busy is cleared either way. A buy sends
 * q.amountIn as native value, while a sell sends zero and passes amountIn in calldata.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.math.BigInteger

import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.PancakeV2
import org.dorrevel.wallet.chain.SwapRules
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.ui.userMessage

internal suspend fun prepareSwap(
    q: Quote?,
    c: AppContainer,
    me: String,
    router: String,
    path: Array<String>,
    slippageBps: MutableIntState,
    buy: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<PreparedTx?>,
    busy: MutableState<Boolean>
) {
    try {
        // q must be non-null here; a null quote throws, is caught below and becomes an error
        // message.
        val minOut = PancakeV2.minOut(q!!.amountOut, slippageBps.intValue)
        val deadline = System.currentTimeMillis() / 1000 + SwapRules.DEADLINE_SECONDS
        val tx = if (buy.value) {
            c.chain.prepare(me, router, q.amountIn, PancakeV2.swapExactEthForTokens(minOut, path, me, deadline))
        } else {
            c.chain.prepare(me, router, BigInteger.ZERO, PancakeV2.swapExactTokensForEth(q.amountIn, minOut, path, me, deadline))
        }
        // Balance check: sell needs BNB for fee; buy needs amountIn + fee
        val needWei = tx.maxFeeWei + (if (buy.value) q.amountIn else BigInteger.ZERO)
        val bal = c.chain.bnbBalance(me)
        // Example: a buy with amountIn 10 and maxFeeWei 2 needs 12 wei, so a balance of 11 is
        // rejected.
        if (bal < needWei) {
            error.value = "Not enough BNB to cover the amount plus the network fee."
        } else {
            review.value = tx
        }
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}

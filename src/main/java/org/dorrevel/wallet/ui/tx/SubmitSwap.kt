/*
 * Signs and broadcasts the already prepared swap transaction. Amounts from the quote are formatted
 * once, then used both in the record builder keyed by the returned hash and in the signing prompt
 * subtitle. The value returned by signAndSend becomes sentHash. Cancellation and other failures go
 * to error instead, and busy is reset on every exit.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.wallet.AuthCancelledException

// Signs and broadcasts the reviewed swap, storing the resulting hash or an error message.
internal suspend fun submitSwap(
    quote: Quote?,
    inDecimals: Int,
    outDecimals: Int,
    container: AppContainer,
    inSymbol: String,
    outSymbol: String,
    activity: FragmentActivity,
    review: MutableState<PreparedTx?>,
    me: String,
    router: String,
    sentHash: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // quote and review.value must be non-null; a null throws NullPointerException, which the
        // generic branch below catches and reports.
        val amountInUnits = Units.format(quote!!.amountIn, inDecimals)
        val amountOutUnits = Units.format(quote.amountOut, outDecimals)
        sentHash.value = container.wallet.signAndSend(
            activity,
            review.value!!,
            record = { txHash ->
                TxRecord(
                    hash = txHash, timeMs = System.currentTimeMillis(),
                    kind = "swap",
                    summary = "Swapped $amountInUnits $inSymbol → $outSymbol",
                    status = TxStatus.PENDING, from = me, to = router,
                    amount = amountInUnits,
                )
            },
            promptSubtitle = "Swap $amountInUnits $inSymbol for ~$amountOutUnits $outSymbol",
        )
    } catch (e: AuthCancelledException) {
        // This branch comes before the generic Exception branch so that a cancelled prompt gets
        // its own message.
        error.value = "Cancelled — nothing was swapped."
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}

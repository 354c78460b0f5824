/*
 * Sends a transaction the user has already reviewed. It checks the recipient again and formats the
 * amount once, then passes both to the wallet's signAndSend, whose returned hash is stored in
 * sentHash. A failure sets error instead, and busy is cleared on every exit.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.math.BigInteger
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.Address
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.wallet.AuthCancelledException

// Signs and broadcasts the prepared tx through the wallet, which records it as a
// pending send, and stores the resulting hash.
internal suspend fun signAndSendTx(
    amount: BigInteger,
    decimals: Int,
    container: AppContainer,
    symbol: String,
    activity: FragmentActivity,
    tx: PreparedTx,
    recipient: MutableState<String>,
    me: String,
    sentHash: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // If validate returns null, the !! throws here, and the general catch turns that into an
        // error message.
        val to = Address.validate(recipient.value)!!
        // The history summary, the record's amount and the prompt all use this one string, so they
        // match.
        val sent = Units.format(amount, decimals)
        // signAndSend passes the hash to the record lambda.
        sentHash.value =
            container.wallet.signAndSend(
                activity = activity,
                tx = tx,
                record = { txHash ->
                    TxRecord(
                        hash = txHash,
                        timeMs = System.currentTimeMillis(),
                        kind = "send",
                        summary = "Sent $sent $symbol",
                        status = TxStatus.PENDING,
                        from = me,
                        to = to,
                        amount = sent,
                    )
                },
                promptSubtitle = "Send $sent $symbol to ${Address.short(to)}",
            )
    } catch (e: AuthCancelledException) {
        // This comes before the Exception handler so a cancelled prompt shows this message instead
        // of userMessage().
        error.value = "Cancelled — nothing was sent."
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        // Being in finally, this runs after success, failure or coroutine cancellation.
        busy.value = false
    }
}

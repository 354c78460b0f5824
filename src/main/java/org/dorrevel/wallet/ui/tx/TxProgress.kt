/*
 * Shows a card that tracks one transaction hash until its receipt settles, with buttons to open
 * the transaction in the explorer and to leave. A keyed effect polls the chain for the receipt
 * status and writes the result into one state value. It also copies that result onto a matching
 * stored local transaction and calls onConfirmed on success. The icon, label, fee note and
 * close-button text all redraw from that one state value.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.dorrevel.wallet.container
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.theme.Gold
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.theme.Positive
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.openUrl

/** Live status of a just-broadcast transaction: spinner → check / fail, polled every
 *  ~3 s. The pending state explains that closing won't cancel it. */
@Composable
fun TxProgress(
    hash: String,
    title: String,
    onDone: () -> Unit,
    onConfirmed: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val c = ctx.container
    // Keyed on hash, so a new hash starts again at PENDING instead of keeping the previous
    // outcome.
    var status by remember(hash) { mutableStateOf(TxStatus.PENDING) }

    // Also keyed on hash: a new hash cancels this loop and starts a fresh one, and leaving the
    // composition cancels it as well.
    LaunchedEffect(hash) {
        // The loop ends only once status leaves PENDING, and the delay comes first, so the first
        // check runs about 3 s after display.
        while (status == TxStatus.PENDING) {
            delay(3_000)
            // A thrown error or a null result leaves status at PENDING, so the next pass retries;
            // true maps to CONFIRMED and false to FAILED.
            runCatching { c.chain.rpc.receiptStatus(hash) }.getOrNull()?.let { ok ->
                status = if (ok) TxStatus.CONFIRMED else TxStatus.FAILED
                // Only an existing stored entry with the same hash is updated; if none matches,
                // nothing is inserted.
                c.localTxs.all().firstOrNull { it.hash == hash }?.let {
                    c.localTxs.upsert(it.copy(status = status))
                }
                // Runs after the store update, and at most once per hash, because the loop exits
                // once status is no longer PENDING.
                if (ok) onConfirmed()
            }
        }
    }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            when (status) {
                TxStatus.PENDING -> CircularProgressIndicator(
                    modifier = Modifier.size(28.dp), color = Gold, strokeWidth = 3.dp)
                TxStatus.CONFIRMED -> Icon(Icons.Filled.CheckCircle, null,
                    Modifier.size(32.dp), tint = Positive)
                TxStatus.FAILED -> Icon(Icons.Filled.Close, null,
                    Modifier.size(32.dp), tint = MaterialTheme.colorScheme.error)
            }
            Text(when (status) {
                TxStatus.PENDING -> "$title — pending…"
                TxStatus.CONFIRMED -> "$title — confirmed"
                TxStatus.FAILED -> "$title — failed on-chain"
            }, style = MaterialTheme.typography.titleMedium)
        }
        Text(hash, style = Mono.copy(fontSize = MaterialTheme.typography.bodySmall.fontSize))
        if (status == TxStatus.FAILED) {
            Text("The network fee was still spent. Nothing else left your wallet.",
                style = MaterialTheme.typography.bodyMedium)
        }
    }

    SecondaryButton("View on BscScan", {
        // The link is the configured explorer base followed by "/tx/" and the hash.
        openUrl(ctx, c.config.explorerUrl + "/tx/" + hash)
    })
    // The same onDone callback serves both labels; only the text changes with status.
    PrimaryButton(if (status == TxStatus.PENDING) "Close (keeps running)" else "Done", onDone)
}

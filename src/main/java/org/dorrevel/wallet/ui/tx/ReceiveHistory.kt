/*
 * Shows the wallet's receive and transaction-history screens in Compose. Both screens read the
 * address and chain details from the container taken from the current Context. The receive screen
 * shows the address as a QR code and as text, and offers copy and share actions. The history
 * screen starts in a loading state and loads the transaction list once when it enters composition.
 * Each history row shows the transaction's status and opens that transaction on the block explorer
 * when tapped.
 */
package org.dorrevel.wallet.ui.tx

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.dorrevel.wallet.container
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.theme.Positive
import org.dorrevel.wallet.theme.Warning
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.LoadingBlock
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.QrCode
import org.dorrevel.wallet.ui.ScreenScaffold
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.copyToClipboard
import org.dorrevel.wallet.ui.openUrl
import org.dorrevel.wallet.ui.userMessage
import org.dorrevel.wallet.ui.Load

@Composable
fun ReceiveScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val container = ctx.container
    // The same address string feeds the QR code, the visible text, the clipboard and the share
    // intent, so all four always match.
    val address = container.wallet.address.orEmpty()

    ScreenScaffold("Receive", onBack) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            QrCode(data = address, size = 260.dp)
        }

        Card {
            Text("Your address", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text(address, style = Mono)
        }

        PrimaryButton("Copy address", onClick = {
            copyToClipboard(ctx, "Wallet address", address)
        })
        // Sends the address as plain text through the system chooser, which lets the user pick the
        // target app.
        SecondaryButton("Share", onClick = {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, address)
            }
            ctx.startActivity(Intent.createChooser(send, null))
        })

        Notice(
            "Only send ${container.chain.token.symbol} and BNB on BNB Smart Chain " +
                "(BEP-20) to this address. Assets sent from other networks may be lost.",
        )
    }
}

@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val container = ctx.container
    val address = container.wallet.address.orEmpty()

    // The state starts as Loading and changes only when the effect below finishes, becoming either
    // Ready with the records or Failed with a message for the user.
    var state by remember { mutableStateOf<Load<List<TxRecord>>>(Load.Loading) }

    // Because the key is Unit, this runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // A failed pending refresh is ignored; the list is loaded regardless.
        runCatching { container.txHistory.refreshPending() }
        // The list is loaded only after the pending refresh has returned, so records refreshed
        // there can appear in this load.
        val result = runCatching { container.txHistory.load(address) }
        state = result.fold(
            onSuccess = { Load.Ready(it) },
            onFailure = { Load.Failed(it.userMessage()) },
        )
    }

    ScreenScaffold("History", onBack) {
        // When there is no explorer key, this notice says the list holds only transactions made in
        // this app.
        if (!container.txHistory.hasExplorerKey) {
            Notice(
                "Showing transactions made in this app. For the complete history, " +
                    "open BscScan below.",
            )
        }

        when (val s = state) {
            Load.Loading -> LoadingBlock()
            is Load.Failed -> Notice("Couldn't load history. ${s.message}")
            is Load.Ready -> {
                // An empty list shows this message, and the forEach below then draws no rows.
                if (s.value.isEmpty()) {
                    Text(
                        "No ${container.chain.token.symbol} transactions yet.",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }
                s.value.forEach { tx ->
                    TxRow(tx) {
                        // Builds the explorer link for one transaction as the explorer base URL,
                        // then "/tx/", then the record's hash.
                        openUrl(ctx, "${container.config.explorerUrl}/tx/${tx.hash}")
                    }
                }
            }
        }

        // Opens the explorer's token page, using the "?a=" query to filter it to this wallet's
        // address.
        SecondaryButton("View full history on BscScan", onClick = {
            openUrl(
                ctx,
                "${container.config.explorerUrl}/token/" +
                    "${container.chain.token.contractAddress}?a=$address",
            )
        })
    }
}

@Composable
private fun TxRow(tx: TxRecord, onClick: () -> Unit) {
    // The formatter is remembered, so it is built once for each row rather than on every
    // recomposition. It uses the device's default locale, so month names follow the device
    // language.
    val fmt = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()) }
    Card(modifier = Modifier.clickable(onClick = onClick), cornerRadius = 14.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the summary and time column all the width left over, which keeps the
            // status label at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(tx.summary, style = MaterialTheme.typography.titleMedium)
                Text(
                    fmt.format(Date(tx.timeMs)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This when is used as an expression, so it must cover every TxStatus value. Each
            // status maps to a label and a color, with Failed using the theme's error color.
            val (label, color) = when (tx.status) {
                TxStatus.PENDING -> "Pending" to Warning
                TxStatus.CONFIRMED -> "Confirmed" to Positive
                TxStatus.FAILED -> "Failed" to MaterialTheme.colorScheme.error
            }
            Text(label, color = color, style = MaterialTheme.typography.labelLarge)
        }
    }
}

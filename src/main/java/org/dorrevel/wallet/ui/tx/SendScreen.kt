/*
 * Runs a three-step send flow for the token or BNB inside one composable: a form, a review card,
 * then a progress view. The step shown depends only on which of `sent` and `prepared` is non-null.
 * Balances are fetched once on entry. Review checks the input locally and then hands off to
 * reviewTransfer, which fills preparedState; Confirm hands off to signAndSendTx, and the progress
 * view appears once sentState holds a hash. Asset choice, recipient, amount and the sent hash
 * survive activity recreation, while balances, the prepared transaction, busy and error are plain
 * remembered state that resets.
 */
package org.dorrevel.wallet.ui.tx

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.math.BigInteger
import kotlinx.coroutines.launch
import org.dorrevel.wallet.container
import org.dorrevel.wallet.chain.Address
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.LabelValue
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.ScreenScaffold
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.fragmentActivity
import org.dorrevel.wallet.ui.userMessage

// 0x followed by exactly 40 hex digits, with no further hex digit after them.
private val ADDRESS_IN_TEXT = Regex("0x[0-9a-fA-F]{40}(?![0-9a-fA-F])")

/**
 * Send screen: asset picker (token/BNB), recipient with QR scan, MAX button, review card
 * with destination echo, then broadcast and progress.
 *
 * MAX fills the whole token balance; for BNB it leaves room for the fee.
 */
@Composable
fun SendScreen(onBack: () -> Unit) {
    val activity = fragmentActivity()
    val container = LocalContext.current.container
    val token = container.chain.token
    val selfAddress = container.wallet.address.orEmpty()
    val scope = rememberCoroutineScope()

    // Each value is held both as a State object and a delegated var. The var serves reads and
    // writes in this composable, and the State object is passed to the suspend helpers so they can
    // write results back from their coroutines.
    val sendTokenState = rememberSaveable { mutableStateOf(true) }
    var sendToken by sendTokenState
    val toState = rememberSaveable { mutableStateOf("") }
    var to by toState
    val amountTextState = rememberSaveable { mutableStateOf("") }
    var amountText by amountTextState
    // Both balances stay null until loaded. While a balance is null, MAX is disabled, the
    // supporting text shows an ellipsis, and Review skips its balance check.
    var bnbBalance by remember { mutableStateOf<BigInteger?>(null) }
    var tokenBalance by remember { mutableStateOf<BigInteger?>(null) }
    // Holds the prepared transaction paired with the base-unit amount it was built for. Because it
    // is only remembered, a recreated activity comes back to the form with its fields intact
    // instead of to the review.
    val preparedState = remember { mutableStateOf<Pair<PreparedTx, BigInteger>?>(null) }
    var prepared by preparedState
    // The hash is saveable, so the progress view is still shown after recreation.
    val sentState = rememberSaveable { mutableStateOf<String?>(null) }
    var sent by sentState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Balances load once.
    LaunchedEffect(Unit) {
        try {
            val c = container.chain
            bnbBalance = c.bnbBalance(selfAddress)
            tokenBalance = c.tokenBalance(selfAddress)
        } catch (t: Throwable) {
            error = t.userMessage()
        }
    }

    // Contents are null when the scan is cancelled, and that case is ignored. Only the first
    // address-shaped match is kept, so a payment URI with extra text yields just the address. A
    // run of 41 or more hex digits after 0x never matches, because of the lookahead.
    val scan = rememberLauncherForActivityResult(ScanContract()) { res ->
        res.contents?.let { raw ->
            val found = ADDRESS_IN_TEXT.find(raw)
            if (found != null) to = found.value
            else error = "That QR code doesn't contain a wallet address."
        }
    }

    // BNB is always treated as having 18 decimals, while the token uses its own decimals from the
    // chain config.
    val symbol = if (sendToken) token.symbol else "BNB"
    val decimals = if (sendToken) token.decimals else 18
    val available = if (sendToken) tokenBalance else bnbBalance

    ScreenScaffold(title = if (sent != null) "Sent" else "Send", onBack = onBack) {
        // The branches are checked in order, so a set hash shows progress even if `prepared` is
        // still non-null.
        when {
            // Step 3: sent, show progress.
            sent != null -> TxProgress(
                hash = sent!!,
                title = "Send $amountText $symbol",
                onDone = onBack,
            )

            // Step 2: review.
            prepared != null -> {
                // The displayed amount is the one stored with the prepared transaction, not a
                // fresh parse of amountText.
                val (prep, amount) = prepared!!
                Text("Review", style = MaterialTheme.typography.titleLarge)
                Card {
                    LabelValue("Sending", "${Units.format(amount, decimals, decimals)} $symbol", mono = true)
                    Text("To", style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // `to` passed validation before reviewTransfer ran, and the form is hidden on
                    // this step, so the assert holds. The text shown is what validate returns, not
                    // the raw input.
                    Text(Address.validate(to)!!, style = Mono)
                    LabelValue("Network", "BNB Smart Chain")
                    LabelValue(
                        "Network fee (max)",
                        "${Units.format(prep.maxFeeWei, 18, 8)} BNB",
                    )
                }
                Notice("Blockchain transfers can't be reversed. Check the address character by character — scammers use look-alike addresses.")
                // Errors from a failed or rejected signing appear here, keeping the user on the
                // review step.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                PrimaryButton(
                    text = "Confirm and send",
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            // A cancelled prompt stays on review. Setting the hash switches the
                            // screen to the progress view.
                            signAndSendTx(
                                amount, decimals, container, symbol, activity, prep, toState,
                                selfAddress, sentState, errorState, busyState,
                            )
                        }
                    },
                    busy = busy,
                )
                // Dropping the prepared transaction returns to the form with recipient and amount
                // kept, and a new Review prepares it again.
                SecondaryButton("Edit", { prepared = null })
            }

            // Step 1: form.
            else -> {
                // Switching the asset does not clear amountText. The same text is parsed with the
                // new asset's decimals at the next Review or MAX.
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = sendToken,
                        onClick = { sendToken = true },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                    ) { Text(token.symbol) }
                    SegmentedButton(
                        selected = !sendToken,
                        onClick = { sendToken = false },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                    ) { Text("BNB") }
                }

                // Trimming removes stray spaces from pasted addresses. Editing either field clears
                // any shown error so stale messages don't linger.
                OutlinedTextField(
                    value = to,
                    onValueChange = { to = it.trim(); error = null },
                    label = { Text("Recipient address") },
                    singleLine = true,
                    textStyle = Mono,
                    trailingIcon = {
                        IconButton(onClick = {
                            scan.launch(
                                ScanOptions()
                                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                    .setPrompt("Scan a wallet address")
                                    .setBeepEnabled(false)
                                    .setOrientationLocked(false),
                            )
                        }) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR") }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it; error = null },
                    label = { Text("Amount ($symbol)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    trailingIcon = {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The balance is read when the button is clicked.
                                    // computeSendMaxAmount reads sendTokenState itself to decide
                                    // whether to reserve the fee, and writes the result into
                                    // amountTextState.
                                    val bal = available ?: return@launch
                                    computeSendMaxAmount(bal, decimals, sendTokenState, container, amountTextState)
                                }
                            },
                            enabled = available != null,
                        ) { Text("MAX") }
                    },
                    supportingText = {
                        Text("Available: ${available?.let { Units.format(it, decimals) } ?: "…"} $symbol")
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                // The button is enabled only when both fields are non-blank, so the empty-input
                // cases never reach these checks.
                PrimaryButton(
                    text = "Review",
                    onClick = {
                        // Local checks first; the network is only asked once they pass.
                        val validTo = Address.validate(to)
                        val amount = Units.parse(amountText, decimals)
                        error = when {
                            // The first failing check decides the message. For example, your own
                            // address with the amount "abc" reports "That's your own address" and
                            // never reaches the amount check.
                            validTo == null ->
                                "That address isn't valid. Check for typos (the checksum doesn't match)."
                            // Comparisons go through Address.same, not string equality.
                            Address.same(validTo, token.contractAddress) ->
                                "That's the token contract itself. Tokens sent there are lost forever."
                            Address.same(validTo, selfAddress) -> "That's your own address."
                            // A null from Units.parse covers both malformed text and too many
                            // fractional digits, as the message says.
                            amount == null ->
                                "Enter a valid amount (max $decimals decimals)."
                            // The comparison uses the parsed base-unit BigInteger against the raw
                            // balance. When the balance hasn't loaded, the amount passes here and
                            // is left to reviewTransfer.
                            available != null && amount > available ->
                                "Amount is more than your balance."
                            else -> null
                        }
                        if (error != null) return@PrimaryButton

                        busy = true
                        scope.launch {
                            // Both non-null asserts hold because error is null only when
                            // validTo and amount passed the checks above. The parsed base-unit
                            // amount is kept with the prepared transaction, so the review shows
                            // exactly what was prepared.
                            reviewTransfer(
                                container, selfAddress, token, validTo!!, amount!!, sendTokenState,
                                errorState, preparedState, busyState,
                            )
                        }
                    },
                    enabled = to.isNotBlank() && amountText.isNotBlank(),
                    busy = busy,
                )
            }
        }
    }
}

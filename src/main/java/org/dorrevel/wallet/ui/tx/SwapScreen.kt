/*
 * Drives one swap between BNB and the configured token through a PancakeSwap V2 router. The form
 * fields, slippage and sent hash are kept in saveable state, while quotes, balances, the review
 * and busy flags are kept in remembered state. Effects load balances once, drop the review when
 * slippage changes, and re-quote 400 ms after the amount or direction last changed. The content is
 * drawn in a fixed order: a sent hash replaces everything, then a pending approval, and otherwise
 * the form. Its single action moves from approve (selling with too small an allowance) to review
 * to confirm, and each step sets busy before it launches in the screen's coroutine scope.
 */
package org.dorrevel.wallet.ui.tx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.container
import org.dorrevel.wallet.chain.ImpactLevel
import org.dorrevel.wallet.chain.PancakeV2
import org.dorrevel.wallet.chain.SwapRules
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.theme.Positive
import org.dorrevel.wallet.theme.Warning
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.LabelValue
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.ScreenScaffold
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.fragmentActivity
import org.dorrevel.wallet.ui.userMessage
import java.math.BigDecimal
import java.math.BigInteger

/** Reads the BNB and token balances and the router's allowance; a failure sets [error]. */
internal suspend fun reloadBalances(
    c: AppContainer,
    me: String,
    router: String,
    balances: MutableState<Pair<BigInteger, BigInteger>?>,
    allowance: MutableState<BigInteger?>,
    error: MutableState<String?>,
) {
    // Both reads share one runCatching, so a failed balance read skips the allowance read and
    // leaves its old value. Success does not clear an earlier error.
    runCatching {
        // The pair is assigned only after both reads return, so a failed token read keeps the
        // previous pair rather than half-updating it.
        balances.value = c.chain.bnbBalance(me) to c.chain.tokenBalance(me)
        allowance.value = c.chain.allowance(me, router)
    }.onFailure { error.value = it.userMessage() }
}

/**
 * The swap screen: token ↔ BNB only, via PancakeSwap V2. Approval, slippage and
 * price impact each get their own step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwapScreen(onBack: () -> Unit) {
    val host = fragmentActivity()
    val c = LocalContext.current.container
    val token = c.chain.token
    val router = c.config.pancakeRouterV2
    // A missing wallet address becomes an empty string, which is then handed to every helper
    // below.
    val me = c.wallet.address.orEmpty()
    val scope = rememberCoroutineScope()

    // The state holder itself, not only its value, is passed to the suspend helpers, which is why
    // each such holder sits beside its delegated var.
    val buyState = rememberSaveable { mutableStateOf(true) } // BNB → token
    var buy by buyState

    // The text fields and the chosen slippage survive recreation. The quote, balances and review
    // do not, and are fetched again.
    var amountText by rememberSaveable { mutableStateOf("") }
    val slippageBpsState = rememberSaveable { mutableIntStateOf(SwapRules.DEFAULT_SLIPPAGE_BPS) }
    var slippageBps by slippageBpsState
    var slippageText by rememberSaveable { mutableStateOf("") }
    var confirmText by rememberSaveable { mutableStateOf("") }

    // After recreation the saved amountText is still present and the quote effect runs on first
    // composition, so the quote is rebuilt without user input.
    var quote by remember { mutableStateOf<Quote?>(null) }
    var quoting by remember { mutableStateOf(false) }
    // First is the BNB balance, second the token balance.
    val balancesState = remember { mutableStateOf<Pair<BigInteger, BigInteger>?>(null) }
    var balances by balancesState
    val allowanceState = remember { mutableStateOf<BigInteger?>(null) }
    var allowance by allowanceState
    val reviewState = remember { mutableStateOf<PreparedTx?>(null) }
    var review by reviewState
    val pendingApproveState = remember { mutableStateOf<String?>(null) }
    var pendingApprove by pendingApproveState
    // Saved so a recreated screen keeps showing the sent transaction instead of an empty form.
    val sentHashState = rememberSaveable { mutableStateOf<String?>(null) }
    var sentHash by sentHashState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val faultState = remember { mutableStateOf<String?>(null) }
    var fault by faultState

    val fromSymbol = if (buy) "BNB" else token.symbol
    val toSymbol = if (buy) token.symbol else "BNB"
    // BNB always uses 18 decimals, so a buy of "1.5" parses to 1.5 × 10^18 wei.
    val fromDecimals = if (buy) 18 else token.decimals
    val toDecimals = if (buy) token.decimals else 18
    // WBNB stands in for BNB inside the router path.
    val path = if (buy) arrayOf(c.config.wbnb, token.contractAddress)
    else arrayOf(token.contractAddress, c.config.wbnb)

    // Keyed on Unit, so this runs once per entry into composition. Later reloads in this screen
    // come only through approveAndReload.
    LaunchedEffect(Unit) { reloadBalances(c, me, router, balancesState, allowanceState, faultState) }
    // A slippage change invalidates what the user last reviewed.
    LaunchedEffect(slippageBps) { review = null }

    // Price as the amount is typed, debounced so not every keystroke fetches.
    LaunchedEffect(amountText, buy) {
        // Clearing review and quote first drops the buttons back to a disabled "Review swap" until
        // a fresh quote arrives.
        review = null
        quote = null
        quoting = false
        // Text that Units.parse rejects, including empty text, ends the effect with quote null and
        // quoting false. A previous fault stays on screen.
        val parsed = Units.parse(amountText, fromDecimals) ?: return@LaunchedEffect
        quoting = true
        // Typing again during this delay cancels the coroutine, so typing "1" then "12" quickly
        // fetches only "12".
        delay(400)
        runCatching {
            val reserves = c.chain.reserves()
            // Impact is measured against the reserve on the paying side.
            val liquidity = if (buy) reserves.wbnb else reserves.token
            // error() throws inside runCatching, so an empty pool reaches onFailure and is shown
            // as a fault instead of a quote.
            if (reserves.isEmpty) error("The pool has no liquidity.")
            // The input amount, the router's quoted output along path, and the impact measured
            // against the paying-side reserve are combined into one Quote.
            Quote(parsed, c.chain.quoteOut(parsed, path),
                PancakeV2.priceImpact(parsed, liquidity))
        }.onSuccess { quote = it; fault = null }
            // A cancelled fetch leaves the state to the effect that replaced it.
            .onFailure { if (it is CancellationException) throw it; fault = it.userMessage() }
        // Runs after success or an ordinary failure. A cancellation rethrows first, leaving
        // quoting to the effect that replaced this one.
        quoting = false
    }

    // The sent hash takes precedence over a pending approval, and it also switches the title.
    ScreenScaffold(title = if (sentHash != null) "Swap sent" else "Swap", onBack = onBack) {
        val sent = sentHash
        if (sent != null) {
            // Returning from the scaffold lambda stops the rest of the form from being composed.
            TxProgress(sent, "Swap $fromSymbol → $toSymbol", onBack)
            return@ScreenScaffold
        }
        val approveHash = pendingApprove
        if (approveHash != null) {
            Text("Step 1 of 2: approve", style = MaterialTheme.typography.titleLarge)
            // When approval finishes, the allowance is reloaded before pendingApprove is cleared.
            // needsApproval then reflects the new allowance when the form comes back.
            TxProgress(approveHash, "Approve ${token.symbol}", { pendingApprove = null }) {
                // The lambda hands over pendingApproveState so the helper can clear it after the
                // reload. The first lambda clears it directly.
                scope.launch {
                    approveAndReload(c, me, router, balancesState, allowanceState, faultState, pendingApproveState)
                }
            }
            return@ScreenScaffold
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Switching direction clears the amount, which retriggers the quote effect and resets
            // the quote and review.
            SegmentedButton(
                selected = buy, onClick = { buy = true; amountText = "" },
                shape = SegmentedButtonDefaults.itemShape(0, 2), label = { Text("Buy ${token.symbol}") },
            )
            SegmentedButton(
                selected = !buy, onClick = { buy = false; amountText = "" },
                shape = SegmentedButtonDefaults.itemShape(1, 2), label = { Text("Sell ${token.symbol}") },
            )
        }

        // The balance is the BNB balance when buying and the token balance when selling, and it
        // stays null until the first load succeeds.
        val balance = balances?.let { if (buy) it.first else it.second }
        // Editing the amount clears confirmText, so a "confirm" typed for one blocked amount does
        // not carry over to another.
        OutlinedTextField(
            value = amountText, onValueChange = { amountText = it; confirmText = "" },
            label = { Text("You pay ($fromSymbol)") }, singleLine = true,
            supportingText = {
                Text("Balance: ${balance?.let { Units.format(it, fromDecimals) } ?: "…"} $fromSymbol")
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )

        // Slippage is chosen here, per swap.
        Card {
            Text("Slippage tolerance", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Basis points divided by 100.0 give the labels 0.5%, 1.0% and 3.0%. A chip shows
                // as selected only while the custom field is empty.
                listOf(50, 100, 300).forEach { bps ->
                    FilterChip(
                        selected = slippageBps == bps && slippageText.isEmpty(),
                        onClick = { slippageBps = bps; slippageText = "" },
                        label = { Text("${bps / 100.0}%") },
                    )
                }
                // Custom text updates slippageBps only when parseSlippage accepts it, so invalid
                // text leaves the last valid value in place. canProceed blocks separately while
                // that text is invalid.
                OutlinedTextField(
                    value = slippageText, onValueChange = {
                        slippageText = it
                        SwapRules.parseSlippage(it)?.let { bps -> slippageBps = bps }
                    },
                    placeholder = { Text("Custom %") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.width(120.dp),
                    isError = slippageText.isNotEmpty() && SwapRules.parseSlippage(slippageText) == null,
                )
            }
            // The invalid-input message takes precedence over the warning, which appears only
            // strictly above WARN_SLIPPAGE_BPS.
            if (slippageText.isNotEmpty() && SwapRules.parseSlippage(slippageText) == null) {
                Text("Enter 0.01% – 15%.", color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            } else if (slippageBps > SwapRules.WARN_SLIPPAGE_BPS) {
                Text("High slippage: your trade may be front-run and fill at a much worse price.",
                    color = Warning, style = MaterialTheme.typography.bodySmall)
            }
        }

        val q = quote
        // The quote effect nulls quote before setting quoting, so this line appears during every
        // refetch, not only the first one.
        if (quoting && q == null) {
            Text("Getting quote…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // minOut is recomputed from the current slippageBps on each composition, so the shown
        // minimum follows chip and field changes at once.
        q?.let { priced ->
            val minOut = PancakeV2.minOut(priced.amountOut, slippageBps)
            // Turns the impact fraction into percent, so 0.0345 becomes 3.45.
            val impactPct = priced.impact.movePointRight(2)
            Card {
                LabelValue("You receive (estimated)",
                    "${Units.format(priced.amountOut, toDecimals, 6)} $toSymbol", emphasize = true)
                LabelValue("Minimum received", "${Units.format(minOut, toDecimals, 6)} $toSymbol")
                LabelValue("Price impact",
                    // Impacts under a hundredth of a percent show as "<0.01%" rather
                    // than rounding to zero.
                    if (impactPct < BigDecimal("0.01")) "<0.01%" else "${Units.formatDecimal(impactPct, 2)}%",
                    when (priced.level) {
                        // OK is shown in the positive colour and NOTICE as a warning. HIGH and
                        // BLOCKED both fall to the error colour.
                        ImpactLevel.OK -> Positive
                        ImpactLevel.NOTICE -> Warning
                        else -> MaterialTheme.colorScheme.error
                    },
                    true)
                // The fee is fixed text and is not read from the chain.
                LabelValue("Liquidity provider fee", "0.25%")
                LabelValue("Route", "$fromSymbol → $toSymbol (PancakeSwap V2)")
            }
            when (priced.level) {
                // This level only shows a notice; whether it stops the button is left to
                // SwapRules.mayProceed in canProceed.
                ImpactLevel.HIGH -> Notice("Price impact is high. You'll get noticeably less than the market price. Consider a smaller amount.", true)
                ImpactLevel.BLOCKED -> {
                    // A blocked trade goes ahead only once "confirm" is typed.
                    Notice(
                        "This trade would move the price by ${Units.formatDecimal(impactPct, 1)}% and you " +
                            "would lose a large part of its value. The pool is too small for this amount. " +
                            "To trade anyway, type \"confirm\" below.",
                        true,
                        "Price impact too high",
                    )
                    // Whatever is typed here is checked by SwapRules.mayProceed when canProceed is
                    // computed.
                    OutlinedTextField(
                        value = confirmText, onValueChange = { confirmText = it }, singleLine = true,
                        label = { Text("Type confirm") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> {}
            }
        }

        review?.let { prepared ->
            Card {
                Text("Review", style = MaterialTheme.typography.titleMedium)
                // maxFeeWei is formatted as BNB at 18 decimals, shown to 8 places.
                LabelValue("Network fee (max)", "${Units.format(prepared.maxFeeWei, 18, 8)} BNB")
                // A fixed label; it is not computed from the prepared transaction.
                LabelValue("Quote valid for", "20 minutes")
            }
        }

        // A single fault slot is shared by the balance load, quoting and every button action, so
        // the latest failure overwrites any earlier one.
        fault?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Selling spends the user's token, so the router needs permission first.
        val needsApproval = !buy && q != null && (allowance ?: BigInteger.ZERO) < q.amountIn
        // needsApproval above counts an unknown allowance as zero, so a quoted sell asks for
        // approval until the allowance is loaded. An unloaded balance does not block here; with a
        // balance of 1 × 10^18 and amountIn of 2 × 10^18, canProceed is false and the message
        // below appears.
        val canProceed = q != null && SwapRules.mayProceed(q.level, confirmText) &&
            (balance == null || q.amountIn <= balance) &&
            (slippageText.isEmpty() || SwapRules.parseSlippage(slippageText) != null)

        // Shown only once the balance is known, matching the balance clause in canProceed.
        if (q != null && balance != null && q.amountIn > balance) {
            Text("Amount is more than your balance.",
                color = MaterialTheme.colorScheme.error)
        }

        when {
            needsApproval -> {
                // needsApproval already required q != null, so !! cannot throw here.
                val amountIn = q!!.amountIn
                Text(
                    "Before selling, PancakeSwap's router needs permission to move exactly " +
                        "${Units.format(amountIn, token.decimals)} ${token.symbol}. " +
                        "The app approves only this amount, never unlimited.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // canProceed gates approval too, so a blocked impact without "confirm" or invalid
                // custom slippage disables it.
                PrimaryButton(
                    "Approve ${token.symbol}",
                    {
                        busy = true; fault = null
                        scope.launch {
                            // Approves exactly amountIn. The hash sets pendingApprove, which swaps
                            // the form for the approval progress view; busy is cleared either way.
                            approveToken(c, me, token, router, q, host, pendingApproveState, faultState, busyState)
                        }
                    },
                    Modifier,
                    canProceed,
                    busy,
                )
            }
            // Also disabled while quoting, so a review is never prepared from a quote that is
            // being replaced.
            review == null -> PrimaryButton(
                "Review swap",
                {
                    busy = true; fault = null
                    scope.launch {
                        // The button is enabled only when canProceed holds, which requires a
                        // quote. minOut is recomputed from the current slippage. Changing slippage
                        // clears the review, so the minimum that is shown and the one that is
                        // prepared stay in step.
                        prepareSwap(q, c, me, router, path, slippageBpsState, buyState, faultState, reviewState, busyState)
                    }
                },
                Modifier,
                canProceed,
                busy || quoting,
            )
            else -> {
                // Only busy disables this button. A new amount or direction clears review, which
                // switches this branch back to "Review swap".
                PrimaryButton(
                    "Confirm swap",
                    {
                        busy = true; fault = null
                        scope.launch {
                            // This branch runs only when a review exists. The hash sets sentHash,
                            // which replaces the whole form with the sent view.
                            submitSwap(
                                q, fromDecimals, toDecimals, c, fromSymbol, toSymbol, host, reviewState,
                                me, router, sentHashState, faultState, busyState,
                            )
                        }
                    },
                    Modifier,
                    canProceed,
                    busy,
                )
                // Only the review is dropped; the amount, slippage and quote remain for another
                // review.
                SecondaryButton("Change", { review = null })
            }
        }
    }
}

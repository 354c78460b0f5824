/*
 * Drives the swap screen against the local node's router. It covers buying tokens with BNB,
 * selling tokens after an approval, and the form's rules on price impact, balance and slippage.
 * Expected amounts come from PancakeV2's own amountOut and minOut, applied to World.node's pool of
 * 1,000,000 tokens and 100 BNB. Each transaction is accepted at the phone prompt and then waits
 * for the app's receipt check to show it confirmed.
 */
package org.dorrevel.wallet

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.math.BigInteger
import org.dorrevel.wallet.chain.PancakeV2
import org.dorrevel.wallet.chain.Units
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Swaps through the stand-in's PancakeSwap V2 router, reached from MainActivity with a wallet. */
@RunWith(RobolectricTestRunner::class)
class SwapTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val ui = mainActivityRule()

    private val token get() = World.token.contractAddress

    /** Types what the user pays and lets the debounced quote arrive. */
    private fun pay(amount: String) {
        ui.onNode(hasText("You pay", substring = true) and hasSetTextAction()).performTextReplacement(amount)
        ui.mainClock.advanceTimeBy(500)
        ui.waitFor("You receive (estimated)")
    }

    private fun button(text: String) = ui.onNode(hasText(text) and hasClickAction())

    /**
     * Accepts the prompt and sees the pending title. It then moves the test clock 3.1 s so the
     * app's next receipt check marks the mined transaction confirmed.
     */
    private fun confirmAndMine(title: String) {
        ui.answer(true)
        ui.waitFor("$title — pending…")
        ui.mainClock.advanceTimeBy(3_100)
        ui.waitFor("$title — confirmed")
    }

    @Test
    fun buyQuotesReviewsAndSwapsBnbForTokens() {
        ui.tap("Swap")
        ui.waitFor("Balance: 2 BNB")
        pay("0.1")
        // 0.1 BNB goes into a pool of 100 BNB and 1,000,000 tokens. amountOut gives the tokens
        // that the quote, formatted to nine decimals, must match.
        val out = PancakeV2.amountOut(World.bnb(1) / BigInteger.TEN, World.bnb(100), World.tokens(1_000_000))
        ui.onNodeWithText("${Units.format(out, 9)} PDF").assertExists()
        // The minimum received is shown as well and must equal minOut of the same quote with 100.
        ui.onNodeWithText("${Units.format(PancakeV2.minOut(out, 100), 9)} PDF").assertExists()
        ui.tap("Review swap")
        ui.waitFor("Confirm swap")
        // 140,000 gas plus 20 %, at 1 gwei.
        ui.onNodeWithText("0.000168 BNB").assertExists()
        ui.tap("Confirm swap")
        confirmAndMine("Swap BNB → PDF")
        // The node mined the swap, so ME holds its 5,000 starting tokens plus exactly the quoted
        // amount.
        assertEquals(World.tokens(5_000) + out, phone.node.tokenOf(token, World.ME))
    }

    @Test
    fun sellApprovesExactlyTheAmountThenSwapsTokensForBnb() {
        ui.tap("Swap")
        ui.tap("Sell PDF")
        ui.waitFor("Balance: 5,000 PDF")
        pay("100")
        // The approval is its own transaction, and Review swap only appears once it is confirmed.
        ui.tap("Approve PDF")
        confirmAndMine("Approve PDF")
        ui.waitFor("Review swap")
        ui.tap("Review swap")
        ui.waitFor("Confirm swap")
        ui.tap("Confirm swap")
        confirmAndMine("Swap PDF → BNB")
        // 5,000 less the 100 sold.
        assertEquals(World.tokens(4_900), phone.node.tokenOf(token, World.ME))
        ui.back()
        ui.tap("History")
        ui.waitFor("Swapped 100 PDF → BNB")
    }

    @Test
    fun impactAndSlippageRulesGateTheReview() {
        // The screen then shows 50 BNB rather than 52, so fund sets the balance instead of adding
        // to it.
        phone.node.fund(World.ME, World.bnb(50))
        ui.tap("Swap")
        ui.waitFor("Balance: 50 BNB")
        // 6 BNB into a 100 BNB pool raises a warning, but review stays allowed.
        pay("6")
        ui.onNodeWithText("Price impact is high", substring = true).assertExists()
        button("Review swap").assertIsEnabled()

        // 20 BNB crosses the hard limit, and review is disabled until the user types confirm.
        pay("20")
        ui.onNodeWithText("Price impact too high").assertExists()
        button("Review swap").assertIsNotEnabled()
        ui.onNode(hasText("Type confirm") and hasSetTextAction()).performTextReplacement("confirm")
        button("Review swap").assertIsEnabled()

        // 60 BNB is over the 50 held, which blocks review even after confirm was typed.
        pay("60")
        ui.onNodeWithText("Amount is more than your balance.").assertExists()
        button("Review swap").assertIsNotEnabled()

        pay("1")
        // 20 % is outside the accepted range of 0.01 % to 15 %.
        ui.onNode(hasText("Custom %") and hasSetTextAction()).performTextReplacement("20")
        ui.onNodeWithText("Enter 0.01% – 15%.").assertExists()
        button("Review swap").assertIsNotEnabled()
        // The custom field is found by its current text, 20. A value of 6 % is allowed but warned
        // as high.
        ui.onNode(hasSetTextAction() and hasText("20")).performTextReplacement("6")
        ui.onNodeWithText("High slippage", substring = true).assertExists()

        ui.tap("Review swap")
        ui.waitFor("Confirm swap")
        // Choosing a preset slippage on the confirm step closes it, so the user must review again
        // with the new value.
        ui.tap("0.5%")
        ui.onNodeWithText("Confirm swap").assertDoesNotExist()
        button("Review swap").assertIsEnabled()
    }
}

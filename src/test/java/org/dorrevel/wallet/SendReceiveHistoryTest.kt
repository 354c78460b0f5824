/*
 * Drives the send, receive and history screens through MainActivity, with PHRASE's wallet saved
 * and the local node funded. Form checks, the fee shown, the confirm prompt, broadcast and the
 * change from pending to confirmed are read off the screen. They are then checked against the
 * node's balances and the app's local transaction store. The receive test decodes the drawn QR
 * code with ZXing and inspects the clipboard and the share chooser. PhoneRule has order 0, so the
 * node and wallet exist before the activity rule launches MainActivity.
 */
package org.dorrevel.wallet

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Send, receive and history, reached from MainActivity with a wallet present. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendReceiveHistoryTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val ui = mainActivityRule()

    /**
     * Finds the editable field by any text it shows that contains label, and replaces its whole
     * content rather than appending to it.
     */
    private fun type(label: String, text: String) = ui.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Fills both fields and taps Review. When error is given, that message must appear; otherwise
     * nothing is checked, and the caller waits for the next screen itself.
     */
    private fun review(to: String, amount: String, error: String? = null) {
        type("Recipient address", to)
        type("Amount", amount)
        ui.tap("Review")
        error?.let { ui.onNodeWithText(it, substring = true).assertExists() }
    }

    @Test
    fun tokenSendChecksTheFormThenSignsBroadcastsAndConfirms() {
        ui.tap("Send")
        ui.waitFor("Available: 5,000 PDF")
        // This is ME with its first letter's case flipped, so the mixed-case checksum fails.
        review("0x9858efFD232B4033E47d90003D41EC34EcaEda94", "1", "That address isn't valid.")
        review(World.token.contractAddress, "1", "That's the token contract itself.")
        review(World.ME, "1", "That's your own address.")
        // Ten decimals exceed the nine the token allows in the test config.
        review(World.OTHER, "1.0000000001", "Enter a valid amount (max 9 decimals).")
        // ME holds 5,000 tokens, so 5001 is over the balance.
        review(World.OTHER, "5001", "Amount is more than your balance.")
        ui.tap("MAX")
        // MAX fills the whole token balance as 5000, because the fee is paid in BNB rather than in
        // the token.
        ui.onNode(hasText("5000") and hasSetTextAction()).assertExists()

        review(World.OTHER, "100")
        ui.waitFor("Confirm and send")
        // Gas is the estimate (51,000) plus 20 %, at 1 gwei.
        ui.onNodeWithText("0.0000612 BNB").assertExists()
        ui.tap("Confirm and send")
        // Ui.answer waits for the prompt and declines it, and nothing may be sent.
        ui.answer(false)
        ui.onNodeWithText("Cancelled — nothing was sent.").assertExists()
        ui.tap("Confirm and send")
        // Accepting lets the app sign and broadcast. autoMine is still on, so OTHER's balance has
        // already moved while the screen shows pending.
        ui.answer(true)
        ui.waitFor("Send 100 PDF — pending…")
        assertEquals(World.tokens(100), phone.node.tokenOf(World.token.contractAddress, World.OTHER))
        assertEquals(TxStatus.PENDING, ui.activity.container.localTxs.all().single().status)
        // Moving the test clock 3.1 s lets the app's next receipt check run; it finds the mined
        // receipt and marks the record confirmed.
        ui.mainClock.advanceTimeBy(3_100)
        ui.waitFor("Send 100 PDF — confirmed")
        assertEquals(TxStatus.CONFIRMED, ui.activity.container.localTxs.all().single().status)
    }

    @Test
    fun bnbSendTakesAScannedAddressKeepsTheFeeOnMaxAndRefusesAnUnpaidFee() {
        ui.tap("Send")
        ui.tap("BNB")
        ui.waitFor("Available: 2 BNB")
        // Taps Scan QR, then hands back text as the scan result for the activity the app started
        // for a result, as if a code had been read.
        fun scan(text: String) {
            ui.tap("Scan QR")
            ui.activityRule.scenario.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult.intent
                shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            }
            ui.waitForIdle()
        }
        scan("hello")
        ui.onNodeWithText("That QR code doesn't contain a wallet address.").assertExists()
        // Forty-two hex digits are too long for an address, so the field stays empty.
        scan("${World.OTHER}00")
        ui.onNode(hasText(World.OTHER) and hasSetTextAction()).assertDoesNotExist()
        // A URI with the ethereum scheme and a chain suffix is accepted and reduced to the address
        // alone.
        scan("ethereum:${World.OTHER}@56")
        ui.onNode(hasText(World.OTHER) and hasSetTextAction()).assertExists()

        // 2 BNB less 21,000 gas at 1 gwei.
        ui.tap("MAX")
        // waitUntil is used rather than waitFor because the amount must appear in an editable
        // field, not merely somewhere on screen.
        ui.waitUntil(5_000) { ui.onAllNodes(hasText("1.999979") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Doubling the gas price after MAX makes the fee 21,000 × 2 gwei = 0.000042 BNB. With
        // 1.999979 already entered, that needs 2.000021 BNB, more than the 2 held.
        phone.node.gasPrice = BigInteger.valueOf(2_000_000_000)
        ui.tap("Review")
        ui.waitFor("Not enough BNB for the network fee (0.000042 BNB needed).")
    }

    @Test
    fun receiveShowsTheAddressAsAQrCodeToCopyAndShare() {
        ui.tap("Receive")
        // Native graphics mode makes captureToImage return real pixels that ZXing can decode.
        val bitmap = ui.onNodeWithContentDescription("QR code").captureToImage().asAndroidBitmap()
        // getPixels fills the array row by row as ARGB ints, the layout that RGBLuminanceSource
        // takes.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(World.ME, decoded.text)

        ui.tap("Copy address")
        assertEquals(World.ME, ui.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        ui.tap("Share")
        // started() takes the next intent the app asked to start, so each call sees a new one.
        val chooser = ui.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to World.ME, share.action to share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun historyResolvesPendingRecordsByReceiptNewestFirst() {
        ui.tap("History")
        // With no local records, History shows the empty message; going back lets History be
        // opened again later.
        ui.waitFor("No PDF transactions yet.")
        ui.back()

        // Two transfers sent and recorded as the app does: the older one fails on-chain.
        val c = ui.activity.container
        val key = WalletKeys.privateKeyFromMnemonic(World.PHRASE)
        // Mining is held back so that both records are still pending when History first opens.
        phone.node.autoMine = false
        // Each pair is an amount and a time. 10,000 tokens at time 1,000 is more than ME's 5,000
        // and fails on-chain. 1 token at time 2,000 succeeds and, being newer, must be listed
        // first.
        val hashes = listOf(10_000L to 1_000L, 1L to 2_000L).map { (amount, time) ->
            runBlocking {
                val tx = c.chain.prepare(World.ME, World.token.contractAddress, BigInteger.ZERO, Erc20.transfer(World.OTHER, World.tokens(amount)), BigInteger.valueOf(60_000))
                val hash = c.chain.rpc.sendRawTransaction(WalletKeys.sign(tx.raw, World.config.chainId, key))
                // Records are written as pending right after broadcast, so History has to resolve
                // them from receipts.
                c.localTxs.upsert(TxRecord(hash, time, "send", "Sent $amount PDF", TxStatus.PENDING, World.ME, World.OTHER))
                hash
            }
        }
        ui.tap("History")
        ui.waitFor("Pending")
        phone.node.mine()
        // Leaving and reopening History makes it load again and look up the receipts now that both
        // sends are mined.
        ui.back()
        ui.tap("History")
        ui.waitFor("Confirmed")
        ui.onNodeWithText("Failed").assertExists()
        // A smaller top means higher on screen, so the newer record sits above the older one.
        val newer = ui.onNodeWithText("Sent 1 PDF").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < ui.onNodeWithText("Sent 10000 PDF").fetchSemanticsNode().boundsInRoot.top)

        ui.tap("Sent 1 PDF", substring = true)
        // hashes[1] is the 1-token send, the record that was tapped.
        assertEquals("https://bscscan.com/tx/${hashes[1]}", ui.started().dataString)
        ui.tap("View full history on BscScan")
        assertEquals("https://bscscan.com/token/${World.token.contractAddress}?a=${World.ME}", ui.started().dataString)
    }
}

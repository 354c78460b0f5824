/*
 * Robolectric UI tests that start MainActivity with a wallet present and drive each of the four
 * main tabs. The rule orders make PhoneRule wrap the activity rule, so its setup runs before the
 * activity starts and its teardown after it ends. Tests change phone.node mid-test to force
 * refreshes, failures and fallbacks. Assertions read on-screen text, the clipboard, and the
 * intents returned by ui.started().
 */
package org.dorrevel.wallet

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four tabs of Main, reached from MainActivity with a wallet present. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test
    fun walletTabShowsBalancesInUsdRefreshesAndOpensTheActions() {
        ui.onNodeWithText("0x9858…da94").assertExists()
        // 1 PDF = 0.0001 BNB, and BNB is 600 USDT on the stand-in's pool (the ticker host fails).
        ui.waitFor("5,000")
        // $300 is 5,000 × 0.0001 × 600, and $1,200 is 2 BNB × 600.
        ui.onNodeWithText("$300").assertExists()
        ui.onNodeWithText("$1,200").assertExists()

        phone.node.fund(World.ME, World.bnb(3))
        ui.tap("Refresh")
        // $1,800 is 3 × 600, so fund sets the balance to 3 BNB instead of adding to the earlier 2.
        ui.waitFor("$1,800")

        phone.node.stop()
        ui.tap("Refresh")
        ui.waitFor("All RPC endpoints failed")
        // After the failed refresh, the last good balance is still on screen next to the error.
        ui.onNodeWithText("$1,800").assertExists()

        // Each button's screen is recognised by one text found only there, and back returns to the
        // Wallet tab before the next tap.
        mapOf("Send" to "Recipient address", "Receive" to "Your address", "Swap" to "Slippage tolerance", "History" to "View full history on BscScan")
            .forEach { (button, shows) ->
                ui.tap(button)
                ui.onNodeWithText(shows).assertExists()
                ui.back()
                ui.waitForIdle()
            }
    }

    @Test
    fun marketTabShowsPoolPriceLockAndChartRanges() {
        ui.tap("Market")
        ui.waitFor("$0.06")
        ui.onNodeWithText("0.0001 BNB").assertExists()
        // 5 LP is the locked amount read at 18 decimals.
        ui.onNodeWithText("$120,000").assertExists()
        ui.onNodeWithText("5 LP").assertExists()
        // Only the year is checked, so the locale's day and month format does not matter.
        ui.onNodeWithText("2030", substring = true).assertExists()
        ui.onNodeWithText("Collecting price history.", substring = true).assertExists()

        // A second snapshot makes a line to draw.
        ui.tap("Wallet"); ui.tap("Refresh"); ui.waitFor("Refresh"); ui.tap("Market")
        // The earlier wait for Refresh means the button has left its Refreshing… state, so the
        // second snapshot exists before Market opens.
        ui.tap("7d")
        ui.onNodeWithText("7d").assertIsSelected()
        // This waits up to 10 seconds for the placeholder to go once the second snapshot and the
        // new range are in place.
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Collecting price history.", true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newsTabListsTheFeedNewestFirstAndFallsBackToTheCache() {
        ui.tap("News")
        ui.waitFor("Audit")
        // Comparing top bounds checks the order on screen: Audit must sit above Listing.
        val audit = ui.onNodeWithText("Audit").fetchSemanticsNode().boundsInRoot.top
        assertTrue(audit < ui.onNodeWithText("Listing").fetchSemanticsNode().boundsInRoot.top)
        ui.tap("Read more ›")
        // ui.started() gives the last intent the activity launched, here the feed item's link.
        assertEquals("https://walletsite.example/a", ui.started().dataString)
        ui.tap("Telegram")
        assertEquals(World.config.links.telegram, ui.started().dataString)

        // With the node's news cleared, the next pull-to-refresh fails and falls back to the cache
        // written by the first load.
        phone.node.news = null
        ui.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        ui.waitFor("Showing cached announcements.")

        // Deleting news.json removes that fallback too, leaving the error and the official
        // channels.
        ui.activity.cacheDir.resolve("news.json").delete()
        ui.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        ui.waitFor("Couldn't load announcements. Pull down to retry.")
        ui.onNodeWithText("Official channels").assertExists()
    }

    @Test
    fun settingsTabCopiesTheAddressShowsFactsAndRemovesTheWallet() {
        ui.tap("Settings")
        // Tapping the full address copies it, and the clip's first item must be exactly World.ME.
        ui.tap(World.ME)
        val clip = ui.activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(World.ME, clip.getItemAt(0).text)
        ui.tap("View on BscScan ›")
        assertEquals(Intent.ACTION_VIEW, ui.started().action)
        listOf("PDF Token", "9", "Android Keystore (hardware)", "Biometrics or screen lock").forEach {
            ui.onNodeWithText(it).assertExists()
        }
        ui.tap("Website ›")
        assertEquals(World.config.links.website, ui.started().dataString)

        ui.tap("Remove wallet")
        // Remove stays disabled until the field reads REMOVE; the lowercase attempt shows the
        // match is case-sensitive.
        ui.onNodeWithText("Remove").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("remove")
        ui.onNodeWithText("Remove").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("REMOVE")
        ui.onNodeWithText("Remove").assertIsEnabled()
        ui.tap("Remove")
        ui.onNodeWithText("Create a new wallet").assertExists()
        // Removal leads back to onboarding and leaves the vault without a wallet.
        assertFalse(ui.activity.container.vault.hasWallet)
    }
}

/*
 * Starts MainActivity with no wallet saved and no screen lock set. On the welcome screen it checks
 * that the unique price_snapshot work is enqueued once and runs, that back finishes the activity,
 * and that the wallet buttons stay disabled with a link to the security settings.
 */
package org.dorrevel.wallet

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.dorrevel.wallet.data.ChartRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val phone = PhoneRule(lock = false, wallet = false)
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test
    fun withoutWalletShowsWelcomeSchedulesSnapshotsAndBackFinishes() {
        ui.onNodeWithText("Create a new wallet").assertExists()
        // Looking up the unique work by its name must find exactly one entry.
        val work = WorkManager.getInstance(ui.activity).getWorkInfosForUniqueWork("price_snapshot").get()
        assertEquals(1, work.size)
        // The phone's network lets WorkManager run it at once; the chart's 24h series reads its row.
        ui.waitUntil(10_000) { runBlocking { ui.activity.container.priceHistory.points(ChartRange.DAY) }.isNotEmpty() }
        // The welcome screen has nothing to go back to, so the activity finishes.
        ui.back()
        assertTrue(ui.activity.isFinishing)
    }

    @Test
    fun welcomeWithoutScreenLockDisablesWalletsAndOpensSecuritySettings() {
        ui.onNodeWithText("Create a new wallet").assertIsNotEnabled()
        ui.onNodeWithText("Import existing wallet").assertIsNotEnabled()
        ui.onNodeWithText("Set a screen lock first").assertExists()
        ui.tap("Open security settings")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, ui.started().action)
    }
}

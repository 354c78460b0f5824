/*
 * Runs the price snapshot worker directly against the local chain node and reads back the 24-hour
 * series that the chart uses. A run must add exactly one point while the pool has reserves. It
 * must add none once the pool is emptied, and it must ask WorkManager to retry once the node stops
 * answering. The count taken before the first run is the baseline for every later check.
 */
package org.dorrevel.wallet

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.dorrevel.wallet.data.ChartRange
import org.dorrevel.wallet.data.PriceSnapshotWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PriceSnapshotWorkerTest {
    /**
     * With wallet set to false, no key is saved; the worker still succeeds, because it needs only
     * the node's pools.
     */
    @get:Rule val phone = PhoneRule(wallet = false)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Builds the worker and calls doWork on the test thread, so the Result comes back directly
     * without WorkManager scheduling anything.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<PriceSnapshotWorker>(app).build().doWork() }
    private fun points() = runBlocking { app.container.priceHistory.points(ChartRange.DAY) }

    @Test
    fun storesASnapshotThatTheChartReadsAndRetriesWhenTheNodeIsDown() {
        val before = points().size
        assertEquals(ListenableWorker.Result.success(), work())
        // Dropping the earlier count keeps only what this run added, which relies on older points
        // coming first in the series.
        val added = points().drop(before)
        assertEquals(1, added.size)
        // World.node prices 1,000,000 tokens against 100 BNB, so one token is 0.0001 BNB. At 600
        // USD per BNB from the USD pair, that token is 0.06 USD.
        assertEquals(0.0001, added[0].bnb, 1e-12)
        assertEquals(0.06, added[0].usd, 1e-9)

        // An empty pool has no price, so nothing is stored.
        phone.node.pool(World.token.pairAddress).apply { reserve0 = BigInteger.ZERO; reserve1 = BigInteger.ZERO }
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(before + 1, points().size)

        // With the node stopped, the worker's call fails at transport level, and the worker
        // answers Retry rather than failure.
        phone.node.stop()
        assertTrue(work() is ListenableWorker.Result.Retry)
    }
}

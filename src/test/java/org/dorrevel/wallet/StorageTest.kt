/*
 * Exercises the app's on-phone stores through the application's container, with the node running
 * and no wallet saved. The stores are the sealed key file, the JSON file of sent transactions and
 * the SQLite table of price snapshots. Each test writes through the app's own API and then checks
 * the files directly, including a corrupted file and rows inserted by hand beside the app's own.
 */
package org.dorrevel.wallet

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import kotlinx.coroutines.runBlocking
import org.dorrevel.wallet.data.ChartRange
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus
import org.dorrevel.wallet.wallet.AuthMode
import org.dorrevel.wallet.wallet.KeyVault
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the app keeps on the phone: the sealed key, sent transactions and price snapshots. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val phone = PhoneRule(wallet = false)
    private val app = RuntimeEnvironment.getApplication()
    private val c = app.container

    @Test
    fun keyVaultSealsTheKeyAndWipesEveryTrace() {
        val key = WalletKeys.privateKeyFromMnemonic(World.PHRASE)
        // A copy is passed, so key keeps its bytes for the comparison below whatever store does
        // with the array it gets.
        c.vault.store(c.vault.newEncryptCipher(AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL), key.copyOf(), World.ME)
        assertTrue(c.vault.hasWallet)
        // The address's hex, without 0x, must not appear in wallet.enc.
        assertFalse(app.noBackupFilesDir.resolve("wallet.enc").readText().contains(World.ME.drop(2)))
        assertArrayEquals(key, c.vault.decrypt(c.vault.decryptCipher()))
        // wipe goes through the wallet rather than the vault, and it must remove the file as well.
        c.wallet.wipe()
        assertFalse(c.vault.hasWallet)
        assertFalse(app.noBackupFilesDir.resolve("wallet.enc").exists())
        // The timed key opens only after a strong biometric or the screen lock.
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, KeyVault.authenticatorsFor(AuthMode.TIMED_CREDENTIAL))
    }

    @Test
    fun localTxStoreUpsertsByHashKeepsTheNewest200AndSurvivesABadFile() {
        // Builds records that differ only in hash, time and status.
        fun rec(hash: String, time: Long, status: TxStatus = TxStatus.PENDING) = TxRecord(hash, time, "send", "s", status)
        c.localTxs.upsert(rec("0xAB", 1))
        // 0xAB and 0xab are the same key, case ignored. The later upsert replaces the earlier one,
        // leaving one confirmed record under 0xab.
        c.localTxs.upsert(rec("0xab", 2, TxStatus.CONFIRMED))
        assertEquals(listOf(rec("0xab", 2, TxStatus.CONFIRMED)), c.localTxs.all())
        (3L..205L).forEach { c.localTxs.upsert(rec("0x$it", it)) }
        val all = c.localTxs.all()
        assertEquals(200, all.size)
        assertEquals(205L to 6L, all.first().timeMs to all.last().timeMs)
        // With nothing else for ME, txHistory.load gives back exactly the stored list.
        assertEquals(all, runBlocking { c.txHistory.load(World.ME) })
        // A corrupt file reads as an empty list rather than throwing.
        app.filesDir.resolve("sent_txs.json").writeText("{not json")
        assertEquals(emptyList<TxRecord>(), c.localTxs.all())
    }

    @Test
    fun priceHistoryReadsOnlyTheRangeAndTheActiveToken() {
        val now = System.currentTimeMillis()
        // One snapshot is taken from the live pool at 0.06 USD, so the day range is never empty.
        runBlocking { c.priceHistory.snapshotNow() }
        // Beside it go a row for the active token two days old and a row for another token one
        // second old.
        SQLiteDatabase.openDatabase(app.getDatabasePath("price_history.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            fun row(token: String, ageMs: Long) = db.insert("snapshots", null, ContentValues().apply {
                // 0.0002 BNB at 500 USD per BNB makes 0.1 USD, which tells this row apart from the
                // live 0.06.
                put("token", token); put("ts", now - ageMs); put("price_bnb", 0.0002); put("bnb_usd", 500.0)
                put("reserve_token", 1.0); put("reserve_bnb", 1.0)
            })
            row(World.token.contractAddress, 2 * 86_400_000L)
            row("0x01d0000000000000000000000000000000000001", 1_000L)
        }
        // The other token's row and the two-day-old one stay out of the day; the week has the old one first.
        val day = runBlocking { c.priceHistory.points(ChartRange.DAY) }
        assertTrue(day.isNotEmpty() && day.all { Math.abs(it.usd - 0.06) < 1e-9 })
        val week = runBlocking { c.priceHistory.points(ChartRange.WEEK) }
        assertEquals(0.1, week.first().usd, 1e-9)
        // The week adds only the two-day-old row; the other token's row is absent from both
        // ranges.
        assertEquals(day.size + 1, week.size)
    }
}

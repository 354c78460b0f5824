package org.dorrevel.wallet.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.dorrevel.wallet.chain.RpcClient

/**
 * Price history source, tiered (a provider being down never blanks the chart):
 *
 * 1. **CoinGecko** `market_chart` — only if the ChainService token has a
 *    `coingeckoId`, otherwise skipped.
 * 2. **Local** — snapshots: every [snapshotNow] call taken while the token
 *    pool had real reserves is persisted. This accumulates from the first
 *    launch forward.
 */
class PriceHistory(context: Context, private val chain: ChainService) {

    private val db = Db(context)
    /**
     * Lowercased so rows written and queried for the same contract match regardless of address
     * casing.
     */
    private val tokenKey = chain.token.contractAddress.lowercase()

    /**
     * Take a snapshot from the chain (reserves + BNB/USD) and persist it unless
     * the pool is empty. Returns the raw snapshot so callers can render it
     * immediately too.
     */
    suspend fun snapshotNow(): PoolSnapshot {
        val res = chain.reserves()
        val bnbUsd = chain.bnbUsd()
        val snap = PoolSnapshot(
            timeMs = System.currentTimeMillis(),
            priceBnb = res.priceInBnb(chain.token.decimals),
            bnbUsd = bnbUsd,
            reserveToken = BigDecimal(res.token, chain.token.decimals),
            reserveBnb = BigDecimal(res.wbnb, 18),
        )
        if (!res.isEmpty) record(snap) // an empty pool has no price worth charting
        return snap
    }

    private suspend fun record(s: PoolSnapshot) = withContext(Dispatchers.IO) {
        val w = db.writableDatabase
        w.insert(
            "snapshots", null,
            ContentValues().apply {
                put("token", tokenKey)
                put("ts", s.timeMs)
                // Columns are REAL, so BigDecimal values are stored as Double.
                put("price_bnb", s.priceBnb.toDouble())
                put("bnb_usd", s.bnbUsd.toDouble())
                put("reserve_token", s.reserveToken.toDouble())
                put("reserve_bnb", s.reserveBnb.toDouble())
            },
        )
        // Gentle retention: keep ~90 days of points.
        val cutoff = s.timeMs - 90L * 24 * 3_600_000L
        w.delete("snapshots", "ts < ?", arrayOf(cutoff.toString()))
    }

    /** Best-available series for [range]; an empty list means nothing is recorded yet. */
    suspend fun points(range: ChartRange): List<PricePoint> {
        val cgId = chain.token.coingeckoId
        if (cgId != null) {
            // Any exception from the CoinGecko fetch or parse, including the non-success status
            // check and a missing "prices" key, is caught here, so the chart drops to local
            // snapshots instead of failing.
            runCatching { return coingecko(cgId, range) }
            // fall through to local on any provider failure
        }
        return local(range)
    }

    private suspend fun local(range: ChartRange): List<PricePoint> =
        withContext(Dispatchers.IO) {
            // The window is measured back from the current time, so a token with no recent
            // snapshots yields an empty list.
            val afterTs = System.currentTimeMillis() - range.millis
            db.readableDatabase.rawQuery(
                "SELECT ts, price_bnb, bnb_usd FROM snapshots " +
                    "WHERE token = ? AND ts >= ? ORDER BY ts",
                arrayOf(tokenKey, afterTs.toString()),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val bnbPrice = c.getDouble(1)
                        val bnbUsd = c.getDouble(2)
                        // The USD price is derived from two stored columns, e.g. 0.0001 BNB × 600
                        // USD/BNB = 0.06 USD.
                        add(PricePoint(c.getLong(0), bnbPrice * bnbUsd, bnbPrice))
                    }
                }
            }
        }

    private suspend fun coingecko(coinId: String, range: ChartRange): List<PricePoint> =
        withContext(Dispatchers.IO) {
            val url = "https://api.coingecko.com/api/v3/coins/$coinId/market_chart" +
                "?vs_currency=usd&days=${range.coingeckoDays}"
            RpcClient.defaultHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                require(resp.isSuccessful) { "CoinGecko HTTP ${resp.code}" }
                val body = Json.parseToJsonElement(resp.body!!.string()).jsonObject
                body["prices"]!!.jsonArray.map { p ->
                    val arr = p.jsonArray
                    PricePoint(
                        timeMs = arr[0].jsonPrimitive.content.toDouble().toLong(),
                        usd = arr[1].jsonPrimitive.content.toDouble(),
                        bnb = 0.0, // CoinGecko series is USD-only; BNB price unknown
                    )
                }
            }
        }

    private class Db(ctx: Context) :
        SQLiteOpenHelper(ctx, "price_history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE snapshots (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "token TEXT NOT NULL, ts INTEGER NOT NULL, " +
                    "price_bnb REAL NOT NULL, bnb_usd REAL NOT NULL, " +
                    "reserve_token REAL NOT NULL, reserve_bnb REAL NOT NULL)",
            )
            // Matches the local query's token filter, time range and ordering.
            db.execSQL("CREATE INDEX idx_snapshots_token_ts ON snapshots(token, ts)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}

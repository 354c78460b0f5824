/*
 * Builds the wallet's transaction list by merging explorer token transfers with LocalTxStore
 * records, and resolves pending local records from chain receipts. load gathers chain transfers,
 * overlays local records keyed by lowercase hash and returns them newest first. refreshPending
 * writes status changes back to the local store, so a later load shows them.
 */
package org.dorrevel.wallet.data

import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.dorrevel.wallet.chain.RpcClient
import org.dorrevel.wallet.chain.Units

/**
 * Transaction history = local (in-app) records merged with token transfers read from the
 * Etherscan V2 explorer. Without an explorer key, transfers are not fetched (only local
 * records are shown).
 */
class TxHistory(
    private val chain: ChainService,
    private val local: LocalTxStore,
) {
    val hasExplorerKey: Boolean
        get() = "".isNotBlank()

    suspend fun load(address: String): List<TxRecord> {
        // Chain transfers are fetched only when hasExplorerKey is true; otherwise the result is
        // just the local records.
        val fromChain = if (hasExplorerKey) tokenTransfers(address) else emptyList()
        // Local records replace chain entries with the same hash; a local record that is also
        // seen on chain is marked confirmed.
        val merged = LinkedHashMap<String, TxRecord>()
        // Lowercased keys let one hash written in different letter case by the explorer and the
        // local store land in the same entry.
        fromChain.forEach { merged[it.hash.lowercase()] = it }
        local.all().forEach { l ->
            val h = l.hash.lowercase()
            // A local record replaces the chain entry but is forced to CONFIRMED when the hash was
            // seen on chain. For example, a PENDING local send found among explorer transfers
            // shows as confirmed and keeps its local fields.
            merged[h] = if (merged[h] != null) l.copy(status = TxStatus.CONFIRMED) else l
        }
        // The sort is stable, so records with equal timeMs keep map order, with chain-first keys
        // ahead of local-only ones.
        return merged.values.sortedByDescending { it.timeMs }
    }

    /** Resolve any pending local txs against their on-chain receipt. */
    suspend fun refreshPending() {
        for (tx in local.all().filter { it.status == TxStatus.PENDING }) {
            // If the call throws or returns null, the tx stays PENDING and is checked again on the
            // next call. True marks it CONFIRMED and false marks it FAILED.
            val ok = runCatching { chain.rpc.receiptStatus(tx.hash) }.getOrNull() ?: continue
            local.upsert(tx.copy(status = if (ok) TxStatus.CONFIRMED else TxStatus.FAILED))
        }
    }

    /**
     * The blocking OkHttp execute runs on the IO dispatcher. It asks for one page of up to 100
     * transfers of the configured token, newest first.
     */
    private suspend fun tokenTransfers(address: String): List<TxRecord> = withContext(Dispatchers.IO) {
        val url = "https://api.etherscan.io/v2/api".toHttpUrl().newBuilder()
            .addQueryParameter("chainid", chain.config.chainId.toString())
            .addQueryParameter("module", "account")
            .addQueryParameter("action", "tokentx")
            .addQueryParameter("contractaddress", chain.token.contractAddress)
            .addQueryParameter("address", address)
            .addQueryParameter("page", "1")
            .addQueryParameter("offset", "100")
            .addQueryParameter("sort", "desc")
            .addQueryParameter("apikey", "")
            .build()

        RpcClient.defaultHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val body = Json.parseToJsonElement(resp.body!!.string()).jsonObject
            val result = body["result"]
            // A non-array result is treated as an explorer message, taken from result and then
            // message. "No transactions" yields an empty list; any other text throws.
            if (result !is JsonArray) {
                val msg = result?.jsonPrimitive?.content ?: body["message"]?.jsonPrimitive?.content ?: "explorer error"
                if (msg.contains("No transactions", ignoreCase = true)) return@withContext emptyList()
                throw IllegalStateException(msg)
            }
            result.map { el ->
                val t = el.jsonObject
                // A missing field throws, so one malformed entry fails the whole fetch.
                fun s(key: String) = t[key]!!.jsonPrimitive.content
                // Direction checks only the to field against the queried address, so a
                // self-transfer counts as a receive.
                val incoming = s("to").equals(address, ignoreCase = true)
                val value = Units.format(BigInteger(s("value")), chain.token.decimals)
                // timeStamp is in seconds; multiplying by 1000 gives the millisecond timeMs that
                // load sorts on, e.g. 90 becomes 90000.
                TxRecord(
                    hash = s("hash"),
                    timeMs = s("timeStamp").toLong() * 1000,
                    kind = if (incoming) "receive" else "send",
                    summary = (if (incoming) "Received " else "Sent ") + value + " " + chain.token.symbol,
                    status = TxStatus.CONFIRMED,
                    from = s("from"),
                    to = s("to"),
                    amount = value,
                )
            }
        }
    }
}

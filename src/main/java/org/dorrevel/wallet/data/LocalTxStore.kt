/*
 * Persists sent-transaction records as one JSON array: each upsert rereads the whole file, edits
 * the list in memory and rewrites it, under the instance lock.
 */
package org.dorrevel.wallet.data

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stores the user's locally-sent transactions in a JSON file in app storage,
 * keeping the newest 200 by time.
 */
class LocalTxStore(context: Context) {
    private val file = context.filesDir.resolve("sent_txs.json")
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun all(): List<TxRecord> =
        if (!file.exists()) emptyList() else runCatching {
            // A corrupt or unreadable file yields an empty list instead of throwing.
            json.decodeFromString(ListSerializer(TxRecord.serializer()), file.readText())
        }.getOrDefault(emptyList())

    @Synchronized
    fun upsert(tx: TxRecord) {
        // Hashes match ignoring case, so a record with an existing hash replaces it.
        val list = all().filterNot { it.hash.equals(tx.hash, true) } + tx
        file.writeText(json.encodeToString(ListSerializer(TxRecord.serializer()), list.sortedByDescending { it.timeMs }.take(200)))
    }

    @Synchronized
    fun clear() { file.delete() }
}

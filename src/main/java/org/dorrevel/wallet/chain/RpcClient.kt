package org.dorrevel.wallet.chain

import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal JSON-RPC 2.0 client over a list of HTTP endpoints with simple failover.
 */
class RpcClient(
    private val urls: List<String>,
    private val http: OkHttpClient = defaultHttp,
) {
    /**
     * Index of the endpoint that last answered without an RPC error; each call starts there and it
     * is shared by concurrent calls.
     */
    private val preferred = AtomicInteger(0)

    /**
     * Ids start at 1 and are never reused within this client, even across threads.
     */
    private val ids = AtomicInteger(1)

    /** Issues a JSON-RPC call, trying endpoints starting from the last known-good one. */
    suspend fun call(method: String, params: Array<JsonElement>): JsonElement = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", ids.getAndIncrement())
            put("method", method)
            put("params", JsonArray(params.toList()))
        }
        // One body serves every endpoint attempt, so a retried request carries the same id.
        val body = payload.toString().toRequestBody(JSON)
        var lastError: Exception? = null
        val start = preferred.get()
        // Each endpoint is tried once, wrapping around: with 3 urls and start 2, the order is 2,
        // 0, 1. With no urls the loop does not run.
        for (offset in urls.indices) {
            val index = (start + offset) % urls.size
            try {
                val request = Request.Builder().url(urls[index]).post(body).build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${urls[index]}")
                    val root = Json.parseToJsonElement(response.body!!.string()).jsonObject
                    val error = root["error"]
                    // An explicit "error": null counts as success.
                    if (error != null && error !is JsonNull) {
                        val obj = error.jsonObject
                        throw RpcError(
                            obj["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                            obj["message"]?.jsonPrimitive?.content ?: "RPC error",
                        )
                    }
                    // Set only on a reply without an error, so an RpcError leaves the preferred
                    // endpoint unchanged.
                    preferred.set(index)
                    // A missing result becomes JsonNull, which receiptStatus reads as still
                    // pending.
                    return@withContext root["result"] ?: JsonNull
                }
            } catch (rpcError: RpcError) {
                // A node-side RPC error is definitive for this call — surface it
                // immediately, don't retry it on the next endpoint.
                throw rpcError
            } catch (e: Exception) {
                // Timeouts, non-2xx statuses and unparsable bodies all fall through to the next
                // endpoint; only the last one is kept as the cause.
                lastError = e
            }
        }
        // With an empty url list the cause is null.
        throw IOException("All RPC endpoints failed", lastError)
    }

    /** eth_call against a contract, returning the hex result. */
    suspend fun ethCall(to: String, data: String): String = call(
        "eth_call",
        arrayOf(
            JsonObject(mapOf("to" to JsonPrimitive(to), "data" to JsonPrimitive(data))),
            JsonPrimitive("latest"),
        ),
    ).jsonPrimitive.content

    /** Native balance in wei. */
    suspend fun balance(address: String): BigInteger = call(
        "eth_getBalance",
        arrayOf(JsonPrimitive(address), JsonPrimitive("latest")),
    ).hexToBigInt()

    /** Current gas price in wei. */
    suspend fun gasPrice(): BigInteger = call("eth_gasPrice", emptyArray()).hexToBigInt()

    /** Pending nonce (includes in-flight txs). */
    suspend fun pendingNonce(address: String): BigInteger = call(
        "eth_getTransactionCount",
        arrayOf(JsonPrimitive(address), JsonPrimitive("pending")),
    ).hexToBigInt()

    /** Gas estimate for a candidate transaction. */
    suspend fun estimateGas(from: String, to: String, data: String?, value: BigInteger): BigInteger {
        val tx = buildMap {
            put("from", JsonPrimitive(from))
            put("to", JsonPrimitive(to))
            put("value", JsonPrimitive(value.toHexQuantity()))
            if (data != null) put("data", JsonPrimitive(data))
        }
        return call("eth_estimateGas", arrayOf(JsonObject(tx))).hexToBigInt()
    }

    /** Broadcasts a raw signed transaction; returns its hash. */
    suspend fun sendRawTransaction(signedHex: String): String =
        call("eth_sendRawTransaction", arrayOf(JsonPrimitive(signedHex))).jsonPrimitive.content

    /** Receipt status: true/false once mined, null while pending. */
    suspend fun receiptStatus(txHash: String): Boolean? {
        val receipt = call("eth_getTransactionReceipt", arrayOf(JsonPrimitive(txHash)))
        if (receipt is JsonNull) return null
        val status = receipt.jsonObject["status"]?.jsonPrimitive?.content
        // A missing status, or any value other than "0x1", yields false.
        return status == "0x1"
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        val defaultHttp: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}

/**
 * The result must be a hex string primitive such as "0x1a".
 */
internal fun JsonElement.hexToBigInt(): BigInteger = jsonPrimitive.content.hexToBigInt()

/** Parses a 0x-prefixed (or bare) hex string into a BigInteger; empty/0x → zero. */
internal fun String.hexToBigInt(): BigInteger {
    // "0x1a" gives 26, and "" or "0x" gives zero.
    val clean = removePrefix("0x")
    return if (clean.isEmpty()) BigInteger.ZERO else BigInteger(clean, 16)
}

/** 0x-prefixed hex quantity (RPC convention — no leading zeros). */
internal fun BigInteger.toHexQuantity(): String = "0x${toString(16)}"
